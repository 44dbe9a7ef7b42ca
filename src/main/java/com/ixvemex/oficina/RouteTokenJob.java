/*
 * Runs RoutePush.renew on the shared worker thread when the token job starts. Returning true keeps
 * the job alive until jobFinished, which requests a retry whenever renew reports failure.
 */
package com.ixvemex.oficina;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class RouteTokenJob extends JobService {
    @Override
    public boolean onStartJob(final JobParameters parameters) {
        RoutePush.NETWORK.execute(() -> jobFinished(parameters, !RoutePush.renew(this)));
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) { return true; }
}

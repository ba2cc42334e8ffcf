/*
 * Runs a scene install as background work through WorkManager. enqueue validates the request and
 * queues one job per scene id, gated on network availability with exponential backoff. doWork
 * passes the id and version to SceneAssets.install, forwards throttled byte progress, and maps
 * errors to retry or failure.
 */
package cn.welbevo.naturesleep;

import android.content.Context;
import android.os.SystemClock;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class SceneDownloadWorker extends Worker {
    static final String TAG="scene-download"; static String name(String id){return TAG+":"+id;}
    static Operation enqueue(Context c,String id,int version){
        if(!id.matches("[a-z0-9-]{1,80}")||version<1||version>100000)throw new IllegalArgumentException("invalid scene");
        Data input=new Data.Builder().putString("id",id).putInt("version",version).build();
        OneTimeWorkRequest job=new OneTimeWorkRequest.Builder(SceneDownloadWorker.class).setInputData(input).addTag(TAG).addTag(name(id)).setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).setBackoffCriteria(BackoffPolicy.EXPONENTIAL,30,TimeUnit.SECONDS).build();
        // With KEEP, a job already queued or running for this scene stays in place and the new
        // request is dropped.
        return WorkManager.getInstance(c).enqueueUniqueWork(name(id),ExistingWorkPolicy.KEEP,job);
    }
    public SceneDownloadWorker(Context c,WorkerParameters p){super(c,p);}
    @Override public Result doWork(){
        String id=getInputData().getString("id");int version=getInputData().getInt("version",0);
        if(id==null||!id.matches("[a-z0-9-]{1,80}")||version<1||version>100000)return Result.failure();
        // The summary holds only the two fields install reads. Progress updates are skipped if
        // less than 500 ms has passed since the last one, except the one where done equals total,
        // so completion is always reported.
        try{JSONObject summary=new JSONObject().put("id",id).put("contentVersion",version);long[] last={0};new SceneAssets(getApplicationContext()).install(summary,this::isStopped,(done,total)->{long now=SystemClock.elapsedRealtime();if(now-last[0]<500&&done!=total)return;last[0]=now;setProgressAsync(new Data.Builder().putLong("done",done).putLong("total",total).build());});return isStopped()?Result.failure():Result.success();}
        catch(Exception ignored){if(isStopped())return Result.failure();return getRunAttemptCount()<4?Result.retry():Result.failure();}
    }
}

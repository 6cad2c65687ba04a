/*
 * Archer is a process-wide entry point that screens GET, POST and download jobs and hands them to
 * a shared thread pool. Each request method checks network availability, then the context, then
 * the job itself, and on any failure it logs and returns early. A download that fails before the
 * job check also reports the failure to its listener. Accepted jobs go through requestOperate,
 * which submits them and stores the returned Future on the job so that close can cancel it later.
 * init or startExecutorService must run first, because requestOperate drops jobs without notice
 * while no executor is held. A download that lacks write-storage permission is parked until
 * onRequestPermissionsResult reports a grant.
 */
package com.calbetor.archer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.calbetor.archer.configure.ArcherCode;
import com.calbetor.archer.runnables.BaseRunnable;
import com.calbetor.archer.runnables.DownRunnable;
import com.calbetor.archer.runnables.GetRunnable;
import com.calbetor.archer.runnables.PostRunnable;
import com.calbetor.archer.utils.NetworkUtils;
import com.calbetor.archer.utils.PermissionsUtils;

public class Archer {

    /**
     * Both storage permissions are requested together whenever a download finds that write access
     * is missing.
     */
    private final String [] MustPermissions = {Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult does not compare
     * against it.
     */
    public static final int WRITE_EXTERNAL_STORAGE_CODE = 0;

    /**
     * Created lazily on the first getInstance call and never reset by this class.
     */
    private static Archer mArcher;

    private ArcherExecutorService mArcherExecutorService = null;

    private DownRunnable mDownRunnable = null;

    private Archer(){
    }

    public static Archer getInstance(){
        if(mArcher == null){
            mArcher = new Archer();
        }
        return mArcher;
    }

    public void init(Activity context){
        mArcherExecutorService = ArcherExecutorService.getInstance();
    }


    public void getRequest(Activity context,GetRunnable getRunnable){
        if(!NetworkUtils.isNetworkAvailable(context)){
            Log.d("Archer","not network....");
            return ;
        }
        if(context == null){
            Log.d("Archer","getRequest context is null...");
            return;
        }
        if(getRunnable == null){
            Log.d("Archer","getRequest getRunnable is null...");
            return ;
        }
        requestOperate(getRunnable);
    }


    public void postRequest(Activity context,PostRunnable postRunnable){
        if(!NetworkUtils.isNetworkAvailable(context)){
            Log.d("Archer","not network....");
            return ;
        }
        if(context == null){
            Log.d("Archer","postRequest context is null...");
            return;
        }
        if(postRunnable == null){
            Log.d("Archer","postRequest postRunnable is null...");
            return ;
        }
        requestOperate(postRunnable);
    }


    public void downOperate(Context context,DownRunnable downRunnable){

        if(!NetworkUtils.isNetworkAvailable(context)){
            Log.d("Archer","not network....");
            if( downRunnable != null && downRunnable.getDownRunnableListener() != null){
                downRunnable.getDownRunnableListener().onFailure(ArcherCode.FAILURE_CODE,"网络异常");
            }
            return ;
        }
        if(context == null){
            Log.d("Archer","downOperate context is null...");
            if( downRunnable != null && downRunnable.getDownRunnableListener() != null){
                downRunnable.getDownRunnableListener().onFailure(ArcherCode.FAILURE_CODE,"上下文不能为空");
            }
            return;
        }

        if(downRunnable == null){
            Log.d("Archer","DownRunnable Object is null...");
            return ;
        }

        // The context is handed to the job before submission, and it is set even when the job is
        // parked waiting for permission.
        downRunnable.setContext(context);

        boolean permissionResult = PermissionsUtils.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permissionResult){
            requestOperate(downRunnable);
        }else{
            // kept until the permission result arrives
            mDownRunnable = downRunnable;
            // Without an Activity no permission dialog is shown, so the job stays parked and its
            // listener is not called.
            if(context instanceof Activity){
                ((Activity) context).requestPermissions(MustPermissions,WRITE_EXTERNAL_STORAGE_CODE);
            }
        }
    }

    private void requestOperate(BaseRunnable baseRunnable) {
        if(mArcherExecutorService != null){
            // STATE marks a download as running; close sets it back to false.
            if(baseRunnable instanceof DownRunnable){
                ((DownRunnable) baseRunnable).STATE = true ;
            }

            // submit returns null once the held pool has been shut down, which leaves the job
            // without a Future, and close then does nothing for it.
            baseRunnable.setFuture(mArcherExecutorService.submit(baseRunnable));

        }
    }

    /**
     * Cancelling passes true, so a running worker is interrupted. Only downloads get a state reset
     * and an onCancel callback, with FAILURE_CODE as the status; GET and POST jobs are cancelled
     * without a callback.
     */
    public void close(BaseRunnable baseRunnable){
        if(baseRunnable != null && baseRunnable.getFuture() != null){
            mArcherExecutorService.cancel(baseRunnable.getFuture());
            if(baseRunnable instanceof DownRunnable){
                ((DownRunnable) baseRunnable).STATE = false ;
                ((DownRunnable) baseRunnable).getDownRunnableListener().onCancel(ArcherCode.FAILURE_CODE,"cancel");
            }
        }
    }




    /**
     * After this the held executor instance has no pool, and startExecutorService fetches a fresh
     * instance with a new pool.
     */
    public void shutdownNow(){
        if(mArcherExecutorService != null){
            mArcherExecutorService.shutdownNow();
        }
    }

    public void startExecutorService(){
        mArcherExecutorService = ArcherExecutorService.getInstance();
    }


    /**
     * Only the first grant result is checked, and requestCode and permissions are ignored; if that
     * first entry is granted, the parked download is resubmitted.
     */
    public void onRequestPermissionsResult(Activity context,int requestCode, String permissions[], int[] grantResults){
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            if(mDownRunnable != null){
                requestOperate(mDownRunnable);
            }
        }
    }
}

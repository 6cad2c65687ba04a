/*
 * Wraps one fixed-size thread pool behind a lazily created singleton, and the constructor builds
 * the pool with Configure.FixThreadPool.NUMBER threads. execute and submit ignore null tasks, and
 * once the pool is gone they do nothing or return null. shutdown and shutdownNow stop the pool and
 * clear both the pool and the singleton. The next getInstance then builds a fresh instance and
 * pool, while callers still holding the old instance keep one without a pool.
 */
package com.calbetor.archer;

import com.calbetor.archer.configure.Configure;
import com.calbetor.archer.log.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ArcherExecutorService {

    private static ArcherExecutorService mArcherExecutorService ;

    private ExecutorService mExecutorService ;

    private ArcherExecutorService(){
        createExecutorService();
    }

    public static ArcherExecutorService getInstance(){
        if( mArcherExecutorService == null){
            mArcherExecutorService = new ArcherExecutorService();
        }
        return mArcherExecutorService;
    }

    /**
     * Public, so calling it again replaces the pool reference without stopping the previous pool.
     */
    public void createExecutorService(){
        mExecutorService = Executors.newFixedThreadPool(Configure.FixThreadPool.NUMBER);
        Log.e("Archer","ExecutorService has run...");
    }

    public void execute(Runnable command){
        if(command == null){
            Log.e("Archer","to execute runnable object is null");
            return ;
        }
        if(mExecutorService != null){
            mExecutorService.execute(command);
        }
    }

    public Future<?> submit(Runnable task){

        if(task == null){
            Log.e("Archer","to sumbit runnable object is null");
            return null;
        }
        if(mExecutorService != null){
            Future<?> future = mExecutorService.submit(task);
            Log.e("Archer","ExecutorService has submit runnable...");
            return future ;
        }
        return null;
    }

    /**
     * Passes true so that a running task's thread is interrupted; returns false for null or for a
     * future that has already finished or been cancelled.
     */
    public boolean cancel(Future<?> future){
        if(future == null){
            return false;
        }
        return future.cancel(true);
    }

    public void shutdownNow(){
        if(mExecutorService != null && !mExecutorService.isShutdown()){
            try {
                mExecutorService.shutdownNow();
                mExecutorService = null;
                mArcherExecutorService = null;
            }catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike shutdownNow, tasks already queued still run, but no new ones are accepted.
     */
    public void shutdown(){
        if(mExecutorService != null && !mExecutorService.isShutdown()){
            try {
                mExecutorService.shutdown();
                mExecutorService = null;
                mArcherExecutorService = null;
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

}

/*
 * Logs heap figures under the RAM tag in whole megabytes each time a Timer runs it: used memory as
 * total minus free, then free, total and the maximum the runtime may grow to.
 */
package de.cybefen.android_365steps;

import android.util.Log;

import java.util.TimerTask;

class MemoryLogTask extends TimerTask
{
    @Override
    public void run() {
        // Integer division truncates, so 1.9 MB of free heap is logged as 1.
        int mb = 1024*1024;

        Runtime runtime = Runtime.getRuntime();
        Log.i("RAM", "##### Heap utilization statistics [MB] #####");

        //Print used memory
        Log.i("RAM", "Used Memory:"
                + (runtime.totalMemory() - runtime.freeMemory()) / mb);

        //Print free memory
        Log.i("RAM", "Free Memory:"
                + runtime.freeMemory() / mb);

        //Print total available memory
        Log.i("RAM", "Total Memory:" + runtime.totalMemory() / mb);

        //Print Maximum available memory
        Log.i("RAM", "Max Memory:" + runtime.maxMemory() / mb);
    }
}

package com.quararel.sakonmm.mystuffs;

import android.annotation.SuppressLint;
import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds one Volley request queue shared by all callers in the process.
 */
public class MySingleton {

    @SuppressLint("StaticFieldLeak")
    private static MySingleton instance; // only one object set while the constructure is private is set here.
    private RequestQueue requestQueue; // queuing the requests
    private Context context;

    private MySingleton(Context context){
        // The application context, so that no screen is kept for the life of the process.
        this.context = context.getApplicationContext();
        requestQueue = getRequestQueue(); // queuing the request
    }

    // getting the requestQueue ready if first not ready
    private RequestQueue getRequestQueue(){
        if (requestQueue == null){
            // The queue is built on the application context, not the caller's.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    // getting the instance ready
    public static synchronized MySingleton getInstance(Context context){
        // Only the first caller's context is kept, and later context arguments are ignored.
        if (instance == null){
            instance = new MySingleton(context); // setting the instance to the context given.
        }
        return instance; // return the instance to the caller.
    }

    public <T> void addToRequestQueue(Request<T> request){
        // Volley runs the request on its own threads and delivers the result later.
        requestQueue.add(request); // placing the requests in the queue
    }

}

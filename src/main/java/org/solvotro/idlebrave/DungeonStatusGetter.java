/*
 * Fetches the dungeon status document over HTTP on a worker thread and passes the raw, unparsed
 * body to the Handler given at construction, under the key jsonOutput. It follows the same request
 * and delivery steps as DungeonMissionGetter and differs only in the endpoint it asks for. run
 * blocks on the request, and the Handler decides where the reply is parsed. On any exception
 * nothing is sent and the error is only printed.
 */
package org.solvotro.idlebrave;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

class DungeonStatusGetter implements Runnable {
    int job;
    int country;
    Handler handler;

    public DungeonStatusGetter(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        try {
            // HttpParams
            HttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established.
            int timeoutConnection = 5000;
            // This bounds only connection setup, at five seconds.
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            
            HttpClient client = new DefaultHttpClient(httpParameters);
            HttpGet getRequest;
            
            // Debug mode picks the underscore-prefixed web path; the JSP name is the same in both.
            if (CommonUtil.debugMode)
            	getRequest = new HttpGet("http://" + CommonUtil.SERVERIP + "/_idlebrave_web/getdungeonstatus.jsp");
            else
            	getRequest = new HttpGet("http://" + CommonUtil.SERVERIP + "/idlebrave_web/getdungeonstatus.jsp");
            
            HttpResponse response = client.execute(getRequest);
            HttpEntity entity = response.getEntity();
            String jsonOutput = EntityUtils.toString(entity);
            
            //Send message
            Message msg = new Message();
            Bundle bundle = new Bundle();
			bundle.putString("jsonOutput", jsonOutput);
			msg.setData(bundle);
			// The handler receives the body string exactly as the server returned it.
			handler.sendMessage(msg);
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }
}

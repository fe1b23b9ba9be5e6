/*
 * Fetches a list of soldiers for a country and job from a web service and shows it through
 * KilledSoldierListAdapter. onCreate passes the two intent extras to loadList, which builds a
 * Handler on the calling thread and starts TrainingDataGetter on a new thread. The worker performs
 * the HTTP request and posts the raw response body back through that Handler. The Handler parses
 * the body as a JSON array and sets the list adapter, so all view work happens on the thread that
 * created the Handler.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class KilledSoldierListActivity extends Activity{
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_soldierlist);
        Bundle bundle = getIntent().getExtras();
        // getInt yields 0 for a missing key. A missing extras bundle throws here instead.
        loadList(bundle.getInt("countryId"),bundle.getInt("jobId"));
    }
    public void loadList(int countryId,int jobId){
        System.out.println("load soldier list:");
        System.out.println("countryId="+countryId+", jobId="+jobId);
        try{
            // Created on the UI thread during onCreate, so handleMessage runs there and may touch
            // the ListView.
            Handler progressHandler = new Handler(){
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    System.out.println("-----------------------------------------");
                    Bundle res = msg.getData();
                    String jsonOutput = res.getString("jsonOutput");
                    System.out.println(jsonOutput);
                    System.out.println("-----------------------------------------");
                    JSONArray json = null;
                    try {
                        // Expects an array of objects, each with name, level, trainer and job.
                        // getString turns numeric values into strings, which the adapter later
                        // parses back as ints. A missing key or a body that is not an array throws
                        // JSONException, and the list is left as it was.
                        json = new JSONArray(jsonOutput);
                        String[] name = new String[json.length()];
                        String[] level = new String[json.length()];
                        String[] trainer = new String[json.length()];
                        String[] job = new String[json.length()];
                        for(int i=0;i<json.length();i++){
                            name[i] = json.getJSONObject(i).getString("name");
                            level[i] = json.getJSONObject(i).getString("level");
                            trainer[i] = json.getJSONObject(i).getString("trainer");
                            job[i] = json.getJSONObject(i).getString("job");
                        }
                        ListView list2 = (ListView) findViewById(R.id.soldierlist);
                        KilledSoldierListAdapter adbackpack = new KilledSoldierListAdapter(KilledSoldierListActivity.this, name, level,trainer,job);
                        list2.setAdapter(adbackpack);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
            // The request runs on its own thread because network calls are not allowed on the main
            // thread.
            TrainingDataGetter getter = new TrainingDataGetter(countryId,jobId,progressHandler);
            Thread thread = new Thread(getter);
            thread.start();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * Runnable that carries the query parameters and the Handler to reply to.
     */
    class TrainingDataGetter implements Runnable{
        Handler handler;
        int country,job;
        public TrainingDataGetter(int country,int job,Handler progressHandler){
            handler = progressHandler;
            this.country = country;
            this.job = job;
        }
        public void run(){
            HttpClient httpClient = null;
            try
            {
                BasicHttpParams httpPara = new BasicHttpParams();
                // Only connection setup is limited, to 5000 ms; no read timeout is set here.
                HttpConnectionParams.setConnectionTimeout(httpPara, 5000);

                httpClient = new DefaultHttpClient(httpPara);
                HttpResponse response;
                HttpGet request;

                // CommonUtil.debugMode picks between two server paths on the same host. Country
                // and job go in as query parameters.
                if(CommonUtil.debugMode){
                    request = new HttpGet("http://"+CommonUtil.SERVERIP+"/_idlebrave_web/gettrainingdata.jsp?country="+String.valueOf(country)+"&job="+String.valueOf(job));
                }else{
                    request = new HttpGet("http://"+CommonUtil.SERVERIP+"/idlebrave_web/gettrainingdata.jsp?country="+String.valueOf(country)+"&job="+String.valueOf(job));
                }
                response = httpClient.execute(request);
                HttpEntity  resEntity = response.getEntity();
                String jsonOutput =  EntityUtils.toString(resEntity);

                // The body travels in the message data under "jsonOutput", the key that
                // handleMessage reads.
                Message msg = new Message();
                Bundle res = new Bundle();
                res.putString("jsonOutput", jsonOutput);
                msg.setData(res);
                handler.sendMessage(msg);
            }catch(Exception e){
                System.out.println(e.toString());
            }finally{
                // Shutting down the connection manager releases the client's connections whether
                // or not the request succeeded.
                if(httpClient != null){
                    httpClient.getConnectionManager().shutdown();
                }
            }
        }
    }
}

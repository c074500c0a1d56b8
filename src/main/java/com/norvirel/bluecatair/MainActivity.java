/*
 * Shows an air-quality report scraped from a web page for the city code kept in shared
 * preferences. Each onResume starts a background thread that requests the page, retrying every
 * second on failure, and posts either the page body or a what=-1 failure message to a Handler. The
 * handler scans the raw HTML for fixed character markers, copies the text runs it finds into a
 * report, hides the loading view and shows the report in a scrollable TextView. onPause interrupts
 * the thread, and the first launch stores a default code and broadcasts a launcher-shortcut
 * request.
 */
package com.norvirel.bluecatair;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.dinus.com.loadingdrawable.LoadingView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class MainActivity extends AppCompatActivity {

    LoadingView loading;
    TextView tv1;
    SharedPreferences sp;
    Thread fetch;
    /**
     * Built by the no-argument constructor while the activity is created on the main thread, so
     * handleMessage runs on the UI thread and may touch the views.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // what == -1 marks a failed fetch. The retry loop sends one every second until a fetch
            // succeeds or the screen pauses, so a toast can appear once per attempt.
            if(msg.what==-1)Toast.makeText(MainActivity.this,R.string.neterror,
                    Toast.LENGTH_SHORT).show();
            else {
                // pick the fields out of the returned HTML page
                String buf = msg.getData().getString("response");
                StringBuffer buffer = new StringBuffer();
                int i,j,up,end,bl=buf.length();
                buffer.append("U.S. Department of State Air Quality\n\n");
                j=0;
                while (j<bl && (buf.charAt(j)!='h'||buf.charAt(j+1)!='2'))++j;
                for(end=j;end<bl;++end)if(buf.charAt(end)==' ')break;
                for(i=j+3;i<end;++i)buffer.append(buf.charAt(i));
                buffer.append("\n\n");
                j=0;
                while(j<bl && (buf.charAt(j)!='M'||buf.charAt(j+1)!='o'||buf.charAt(j+2)!='s'))++j;
                for(end=j;end<bl;++end)if(buf.charAt(end)=='<')break;
                for(i=j;i<end;++i)buffer.append(buf.charAt(i));
                buffer.append("\n");
                while(j<bl && (buf.charAt(j)!='"'||buf.charAt(j+1)!='>'))++j;
                while(j<bl && !isdigit(buf.charAt(j)))++j;
                for(end=j;end<bl;++end)if(buf.charAt(end)=='<')break;
                for(i=j;i<end;++i)buffer.append(buf.charAt(i));
                buffer.append("\n\nPast 24-hour AQI was\n");
                j=0;
                while(j<bl && (buf.charAt(j)!='w'||buf.charAt(j+1)!='a'||buf.charAt(j+2)!='s'))++j;
                while(j<bl && (buf.charAt(j)!='"'||buf.charAt(j+1)!='>'||buf.charAt(j+2)!=' '))++j;
                j+=3;
                for(end=j;end<bl;++end)if(buf.charAt(end)=='<')break;
                for(i=j;i<end;++i)buffer.append(buf.charAt(i));
                buffer.append("\n\n");
                // up is the start of the second-to-last "da"; only text after it is scanned in the
                // backward pass below.
                up=buf.lastIndexOf("da");
                up=buf.lastIndexOf("da",up-1);
                j=bl-1;
                // Walks back from the end of the page. Each run that ends just before a `\"`
                // followed by two spaces is copied from after the preceding '"', so entries are
                // appended last-on-page first.
                while(j>up){
                    if(buf.charAt(j)=='\\'&&buf.charAt(j+1)=='"'
                            &&buf.charAt(j+2)==' '&&buf.charAt(j+3)==' '){
                        end=j;
                        while(buf.charAt(j)!='"')--j;
                        ++j;
                        for(i=j;i<end;++i)buffer.append(buf.charAt(i));
                        buffer.append("\n");
                    }
                    --j;
                }
                loading.setVisibility(View.INVISIBLE);
                tv1.setText(buffer.toString());
            }
        }
        // Accepts '0' to '9' and also 'N', so a value starting with 'N' is located like a number.
        boolean isdigit(char X){return (X>='0'&&X<='9')||X=='N';}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The file "city" holds one key, "city", whose value is inserted into the request URL
        // path.
        sp=getSharedPreferences("city",MODE_PRIVATE);
        //first launch of the app
        if(sp.getString("city","").equals("")){
            // An empty stored value marks the first launch; commit() writes the default
            // synchronously, so the later read in onResume sees it.
            sp.edit().putString("city","4").commit();
            createShortcut();
        }
        loading=this.findViewById(R.id.loading);
        tv1=this.findViewById(R.id.tv1);
        // Lets a report longer than the view be scrolled.
        tv1.setMovementMethod(ScrollingMovementMethod.getInstance());
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Shown on every resume; only the success branch of the handler hides it again.
        loading.setVisibility(View.VISIBLE);
        String city=sp.getString("city","4");
        getdata(city);
    }

    /**
     * Each call replaces fetch, so onPause interrupts the thread started by the latest resume.
     */
    void getdata(final String city){
        fetch=new Thread(new Runnable() {
            @Override
            public void run() {
                boolean done = false;
                // Retries until one fetch succeeds or onPause interrupts it, pausing 1000 ms
                // after each failure.
                while (!done) {
                    HttpURLConnection connection = null;
                    try {
                        URL url = new URL("http://www.stateair.net/mobile/post/1/" + city + ".html");
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestMethod("GET");
                        // Connecting and reading are each limited to 5000 ms per attempt.
                        connection.setConnectTimeout(5000);
                        connection.setReadTimeout(5000);
                        InputStream in = connection.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                        StringBuilder response = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) response.append(line);
                        Message msg=new Message();
                        Bundle data=new Bundle();
                        data.putString("response",response.toString());
                        msg.setData(data);
                        // Set before sending, so a success ends the loop after the finally block
                        // disconnects.
                        done = true;
                        handler.sendMessage(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Message msg=new Message();
                        msg.what=-1;
                        handler.sendMessage(msg);
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e1) {
                            // Only this path ends the loop without a success. An interrupt that
                            // arrives during a failing request also lands here, because sleep
                            // throws at once when the flag is already set.
                            done = true;
                        }
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                }
            }
        });
        fetch.start();
    }

    @Override
    protected void onPause(){
        super.onPause();
        // fetch is always set, because onResume runs before any onPause.
        fetch.interrupt();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        // The menu resource needs at least two items; both are forced into the action bar.
        menu.getItem(0).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.getItem(1).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.settings:
                Intent st = new Intent();
                st.setClass(this, Settings.class);
                startActivity(st);
                break;
            case R.id.about:
                Intent abt = new Intent();
                abt.setClass(this, About.class);
                startActivity(abt);
                break;
        }
        // Returns true for every item, including ids not handled above.
        return true;
    }

    private void createShortcut() { //create shortcut in launcher
        // Legacy launcher broadcast; "duplicate" false asks the launcher not to add a second icon.
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
        shortcut.putExtra("duplicate",false);
        Intent intent2 = new Intent(Intent.ACTION_MAIN);
        intent2.addCategory(Intent.CATEGORY_LAUNCHER);
        intent2.setClass(this, MainActivity.class);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent2);
        Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(this,
                R.drawable.icon);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
        sendBroadcast(shortcut);
    }
}

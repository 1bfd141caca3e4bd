/*
 * Shows a web page from the "urldata" extra in a WebView and logs each resource request into a
 * list, answering any request whose URL contains a keyword from the "stopdata" extra with an empty
 * response. Lifecycle matters: onCreate installs the progress client, may open the live log
 * dialog, installs the request client, loads the page, then adds the JavaScript bridge and
 * long-press handler. The request callbacks, the log dialog and the menu share data, adapter,
 * listView, loadFinished, lanjieshu, location and locateIndex. Page source or headers go to
 * HtmlCode by setting the static htmlcode just before starting it.
 */
package com.su.responsetime;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MainActivity extends AppCompatActivity {
    WebView web;
    String log = "";
    /**
     * Index into location of the next blocked row the "定位" button jumps to; it goes back to 0
     * after the last one.
     */
    int locateIndex = 0;
    /**
     * Counts blocked requests, which is also how many leading slots of location are filled.
     */
    int lanjieshu = 0;
    /**
     * Counts requests that were not blocked and were appended to data.
     */
    int requestCount;
    ListView listView;
    /**
     * 0 while the page is loading. It is set to 1 when the load completes, on "停止加载" or on "定位",
     * and starts from the "c" extra.
     */
    int loadFinished;
    /**
     * Each slot holds the position in data of one blocked-request row, in the order the requests
     * were blocked.
     */
    int[] location = new int[100];
    int HtmlDataCheck = 0;
    EditText url;
    EditText yuansu;
    /**
     * Written just before HtmlCode is started. The Intent itself carries only the "type" label.
     */
    public static String htmlcode = "";
    /**
     * Both header strings are built on the getSHtml worker thread and then read by showHeader on
     * the UI thread.
     */
    String requestHeadersData = "";
    String responseHeadersData = "";
    View view;
    AlertDialog alertDialog;
    /**
     * Backing list for the log adapter. It is changed only inside runOnUiThread, and it outlives
     * each log dialog, so a reopened dialog shows every earlier row.
     */
    List<String> data = new ArrayList<>();
    ArrayAdapter<String> adapter;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the activity, so the
     * refreshes posted from stop() run on the UI thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every message, whatever its code, only refreshes the list. Until showLog() has
            // created the adapter there is no list to refresh.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        web = findViewById(R.id.web);
        // JavaScript must be on for the "动态源码" option, which runs a javascript: URL that calls the
        // load_html bridge.
        web.getSettings().setJavaScriptEnabled(true);
        url = findViewById(R.id.url);
        yuansu = findViewById(R.id.yuansu);

        trackProgress();

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Extra "a" defaults to true, so the log dialog opens before loading unless the caller
        // passes false.
        boolean showResponse = getIntent().getBooleanExtra("a", true);
        if (showResponse) {
            showLog();
        }
        // With "b" true (the default), "stopdata" is split on commas: "ads,track" gives two
        // keywords, and any URL containing either substring is blocked. An empty element, as in
        // "ads,,track", matches every URL because indexOf("") is 0. With "b" false, a fixed
        // one-element list is used instead.
        boolean useStopList = getIntent().getBooleanExtra("b", true);
        if (!useStopList) {
            String[] StopList = {"sdkfkdjfldjkgjfgfgdgtfhtfrufndjh"};
            stop(StopList);
        } else {
            String data = getIntent().getStringExtra("stopdata");
            String[] StopList = data.split(",");
            stop(StopList);
        }

        // A nonzero "c" turns off auto-scroll from the start and lets the source menu open before
        // the page finishes.
        loadFinished = getIntent().getIntExtra("c", 0);
        String urldata = getIntent().getStringExtra("urldata");

        // Loading starts only after both clients are set, so the first requests are already logged
        // and filtered.
        web.loadUrl(urldata);

        HtmlData();
        getimage();
    }

    //获取网页加载信息
    private void trackProgress() {
        // Progress can reach 100 more than once per load. The counter i lives in this client and
        // is never reset, so the first 100 is ignored and the second and every later one marks the
        // page finished and reports the totals.
        web.setWebChromeClient(new WebChromeClient() {
            int i = 0;

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (newProgress == 100) {
                    i++;
                    if (i >= 2) {
                        loadFinished = 1;
                        Toast.makeText(MainActivity.this, "网页加载完毕,共" + requestCount + "条数据，拦截数" + lanjieshu + "(条)", Toast.LENGTH_SHORT).show();
                        System.out.println("网页加载完毕,共" + requestCount + "条数据，拦截数" + lanjieshu + "(条)");
                        String ljs = "";
                        // Joins the filled location slots. With lanjieshu 2 and location {4, 9,
                        // ...}, ljs becomes "4;9;".
                        for (int ii = 0; ii < lanjieshu; ii++) {
                            System.out.println(ii);
                            ljs = ljs + location[ii] + ";";
                        }
                        System.out.println(ljs);
                    }
                }
            }
        });
    }

    //拦截地址中含有关键字的请求
    private void stop(final String[] keywords) {
        // The String overload of shouldInterceptRequest is called off the UI thread. Returning a
        // response replaces the request, and returning null lets the WebView load it normally.
        web.setWebViewClient(new WebViewClient() {
            boolean enabled = getIntent().getBooleanExtra("a", true);

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

                // Keywords are tried in order and the first case-sensitive substring match blocks
                // the URL. The request is then neither counted in requestCount nor listed by URL.
                for (final String string : keywords) {
                    if (url.indexOf(string) != -1) {
                        // The row and the count change on the UI thread, where the list reads them.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                data.add("已拦截关键字：" + string + " 相关元素");
                                lanjieshu++;
                                // Stores the list index of the row just added. The "定位" button
                                // scrolls to these indexes. location has 100 slots.
                                location[lanjieshu - 1] = data.size() - 1;
                                System.out.println("记录第" + location[lanjieshu - 1] + "拦截位置");
                            }
                        });
                        // An empty response with null MIME type, encoding and data is returned at
                        // once, without waiting for the queued runnable. That runnable posts no
                        // refresh of its own, so the row appears on the next refresh that a logged
                        // request triggers.
                        return new WebResourceResponse(null, null, null);
                    }
                }
                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            data.add(url);
                            // Each logged request queues its own refresh one second later, so rows
                            // arrive in batches rather than one redraw per request.
                            handler.sendEmptyMessageDelayed(100, 1000);
                            requestCount++;
                            // While loadFinished is 0 (still loading), the list follows the newest entry.
                            // Any nonzero value stops the auto-scroll. Before showLog() there is
                            // no list to scroll.
                            if (loadFinished == 0 && listView != null) {
                                listView.setSelection(data.size() - 1);
                            }
                        }
                    });
                } catch (Exception e) {
                }
                return null;
            }
        });
    }

    //获取图片链接或其他
    private void getimage() {
        // A long press on an image shows its URL and returns true, which consumes the press. Any
        // other target shows the numeric hit-test type and returns false, so default long-press
        // handling still runs.
        web.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                boolean bool = true;
                final WebView.HitTestResult hitTestResult = web.getHitTestResult();
                if (hitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE ||
                        hitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    String picUrl = hitTestResult.getExtra();
                    bool = true;
                    alert(picUrl, "图片链接");
                } else {
                    String type = String.valueOf(hitTestResult.getType());
                    bool = false;
                    alert(type,"元素Type");
                }
                return bool;
            }
        });
    }


    /**
     * Shows a cancelable dialog with url as its message. "复制" puts that same text on the clipboard
     * under the label "Share".
     */
    private void alert(final String url, String title) {
        AlertDialog.Builder shareDialog = new AlertDialog.Builder(MainActivity.this).setTitle(title)
                .setMessage(url)
                .setCancelable(true)
                .setPositiveButton("复制", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        ClipData mClipData = ClipData.newPlainText("Share", url);
                        cm.setPrimaryClip(mClipData);
                        Toast.makeText(MainActivity.this, "已复制图片链接 " + url, Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
        shareDialog.show();
    }

    public static String get() {
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bool = true;
        // The home case returns at once. Every other item breaks out of the switch, and the result
        // of super.onOptionsItemSelected is returned.
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                return bool;

            case R.id.reloadhtml:
                // Reloads only while log is empty. It resets loadFinished to 0 so the new load auto-scrolls
                // and must finish again before source can be taken.
                if (log == "") {
                    log = "";
                    loadFinished = 0;
                    web.reload();
                    url.setVisibility(View.GONE);
                    yuansu.setVisibility(View.GONE);
                    web.setVisibility(View.VISIBLE);
                    showLog();
                }
                break;


            // Mode 1 of getSHtml fetches the current URL only to show its request and response
            // headers.
            case R.id.getHtmlData:
                getSHtml(web.getUrl(),1);
                break;

            case R.id.html:

                System.out.println("开始获取源码");

                // Source is offered only after the page finished or was stopped, which is when loadFinished
                // is nonzero.
                if (loadFinished != 0) {
                    // The choice dialog is built only when loadFinished is nonzero. Otherwise a
                    // toast asks the user to wait.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("选择源码类型");
                    final String[] choose = new String[]{"静态源码", "动态源码"};

                    builder.setItems(choose, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // "静态源码" downloads the URL again with OkHttp instead of reading what
                            // the WebView rendered.
                            if (choose[which] == "静态源码") {
                                System.out.println("获取静态源码");
                                getSHtml(web.getUrl(),0);
                            } else if (choose[which] == "动态源码") {
                                System.out.println("获取动态源码");
                                // "动态源码" runs script in the page that reads
                                // document.body.innerHTML, so the head is left out. It passes the
                                // text to the load_html bridge registered in HtmlData.
                                web.loadUrl("Javascript:var " +
                                        "code=document.body.innerHTML;\n" +
                                        "window.load_html.getHtml(code,\"动态源码\");");
                            }
                        }
                    });
                    builder.show();
                } else {
                    Toast.makeText(this, "请等待网页加载完毕再重试", Toast.LENGTH_SHORT).show();
                }

                break;

            case R.id.logdata:
                showLog();
                break;
            default:
                break;
        }
        bool = super.onOptionsItemSelected(item);
        return bool;
    }


    //加载过程分析
    private void showLog() {


        // Each call inflates a new view and dialog and replaces listView and adapter. Earlier rows
        // survive because data itself is kept.
        view = getLayoutInflater().inflate(R.layout.list, null);
        alertDialog = new AlertDialog.Builder(this)
                .setTitle("加载过程分析(实时更新)")
                .setIcon(R.mipmap.ic_launcher)
                .setView(view)
                .setPositiveButton("关闭", null)
                .setNegativeButton("停止加载", null)
                .setNeutralButton("定位", null)
                .create();


        // The buttons were built with null listeners and get their handlers here, after show. A
        // click through getButton does not auto-dismiss the dialog, so "停止加载" and "定位" keep the
        // log open and only "关闭" closes it.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button close = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button stop = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                Button locate = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);

                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });

                stop.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Setting loadFinished to 1 after stopLoading freezes auto-scroll and lets
                        // the source menu open on the partly loaded page.
                        web.stopLoading();
                        loadFinished = 1;
                        Toast.makeText(MainActivity.this, "已停止网页加载", Toast.LENGTH_SHORT).show();
                    }
                });

                locate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Setting loadFinished first stops new requests from scrolling the list
                        // away from the row being shown.
                        loadFinished = 1;
                        int i = locateIndex;
                        // The button cycles through the blocked rows. With lanjieshu 3,
                        // locateIndex goes 0, 1, 2, then back to 0. With none blocked, a press
                        // does nothing.
                        if (i < lanjieshu) {
                            System.out.println(i);
                            listView.setSelection(location[i]);
                            System.out.println("定位到" + location[i] + "条");
                            Toast.makeText(MainActivity.this, "定位到" + location[i] + "条", Toast.LENGTH_SHORT).show();
                            locateIndex++;
                            if (locateIndex == lanjieshu) {
                                locateIndex = 0;
                            }

                        }
                    }
                });
            }
        });
        listView = view.findViewById(R.id.listView);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, data);
        listView.setAdapter(adapter);
        // Tapping a row copies its text, either a URL or a blocked-keyword note, to the clipboard.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String text = listView.getItemAtPosition(position) + "";
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData mClipData = ClipData.newPlainText("Share", text);
                cm.setPrimaryClip(mClipData);
                Toast.makeText(MainActivity.this, "已复制第" + position + "条数据，内容为 " + text, Toast.LENGTH_SHORT).show();
            }
        });
        alertDialog.show();
    }

    private void HtmlData() {
        // Exposes getHtml to page JavaScript as window.load_html. Only methods marked
        // @JavascriptInterface can be called from the page.
        this.web.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void getHtml(String html, String type) {
                Toast.makeText(MainActivity.this, "加载较为耗时，请耐心等待", Toast.LENGTH_SHORT).show();
                // An empty string, such as a page with an empty body, shows a failure toast
                // instead of opening HtmlCode.
                if (!"".equals(html)) {
                    System.out.println("开始获取源码");
                    System.out.println(html);
                    htmlcode = html;
                    Intent intent = new Intent(MainActivity.this, HtmlCode.class);
                    intent.putExtra("type", type);
                    startActivity(intent);
                } else {
                    Toast.makeText(MainActivity.this, "无法获取源码", Toast.LENGTH_SHORT).show();
                }
            }
        }, "load_html");
    }

    /**
     * Runs the request on a new thread because Android forbids network calls on the main thread.
     * type 0 opens the body as static source, and type 1 collects the headers for showHeader.
     */
    private void getSHtml(final String pageUrl,final int type) {
        Toast.makeText(MainActivity.this, "加载较为耗时，请耐心等待", Toast.LENGTH_SHORT).show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();

                Request request = new Request.Builder()
                        .url(pageUrl)
                        .get()
                        .addHeader("user-agent", "Mozilla/5.0 (Linux; Android 5.0; SM-G900P Build/LRX21T) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/67.0.3396.87 Mobile Safari/537.36")
                        .build();
                try {
                    // execute() blocks this worker thread until the response headers arrive.
                    Response response = client.newCall(request).execute();
                    if (type == 0){
                        String html = response.body().string();
                        System.out.println(html);
                        setHtml(html);
                    }else {
                        // Each call shows only this page's headers.
                        requestHeadersData = "";
                        responseHeadersData = "";
                        // networkResponse().request() is the request as actually sent, so its
                        // headers include the ones OkHttp adds, such as Host, beside the
                        // user-agent set above.
                        Headers requestHeaders = response.networkResponse().request().headers();
                        int requestHeadersLength = requestHeaders.size();
                        for (int i = 0; i < requestHeadersLength; i++) {
                            String headerName = requestHeaders.name(i);
                            // get(name) returns the last value for that name, so a header sent
                            // twice is listed twice with that same last value.
                            String headerValue = requestHeaders.get(headerName);
                            requestHeadersData = requestHeadersData + headerName +":" + headerValue +"\n";
                            System.out.print("请求参数为" + headerName + "------------>" + "值为:" + headerValue + "\n");
                        }
                        Headers responseHeaders = response.headers();
                        int responseHeadersLength = responseHeaders.size();
                        for (int i = 0; i < responseHeadersLength; i++) {
                            String headerName = responseHeaders.name(i);
                            String headerValue = responseHeaders.get(headerName);
                            responseHeadersData = responseHeadersData + headerName +":" + headerValue + "\n";
                            System.out.print("响应参数为" + headerName + "------------>"+ "值为:" + headerValue + "\n");
                        }
                        // Only the headers are read, so the body is closed here.
                        response.close();
                        showHeader();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Network failures are reported with a toast on the UI thread. Nothing else
                    // changes, so the user can simply retry.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(MainActivity.this, "获取失败，请检查网络后重试", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Called from the worker thread. The static field is set and HtmlCode started on the UI
     * thread.
     */
    private void setHtml(final String html) {
        runOnUiThread(new Runnable() {
            public void run() {
                htmlcode = html;
                Intent intent = new Intent(MainActivity.this, HtmlCode.class);
                intent.putExtra("type", "静态源码");
                startActivity(intent);
            }
        });
    }

    /**
     * The dialog is not cancelable, so it closes only through one of its buttons. "跳转查看" rebuilds
     * the same text into htmlcode and opens HtmlCode with the "网页参数" label.
     */
    private void showHeader() {
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder shareDialog = new AlertDialog.Builder(MainActivity.this)
                        .setTitle("网页加载参数")
                        .setIcon(R.drawable.ic_htmldata_black)
                        .setMessage("当前地址(URL)：\n"+web.getUrl()+ "\n请求参数(RequestHeader)：\n" + requestHeadersData+"响应参数(ResponseHeaders)：\n"+responseHeadersData)
                        .setCancelable(false)
                        .setPositiveButton("关闭", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        })
                        .setNegativeButton("跳转查看", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                htmlcode = "当前地址(URL)：\n"+web.getUrl()+ "\n请求参数(RequestHeader)：\n" + requestHeadersData+"响应参数(ResponseHeaders)：\n"+responseHeadersData;
                                Intent intent = new Intent(MainActivity.this, HtmlCode.class);
                                intent.putExtra("type", "网页参数");
                                startActivity(intent);
                            }
                        });
                shareDialog.show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Blanks the page and clears history before destroying the view.
        if (web != null) {
            web.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            web.clearHistory();
            ((ViewGroup) web.getParent()).removeView(web);
            // The WebView is removed from its parent first and then destroyed. The field is set to
            // null afterwards so any later use shows up as a null reference.
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }
    @Override
    public void onRestart() {
        super.onRestart();
        System.out.println("成功");
    }
}

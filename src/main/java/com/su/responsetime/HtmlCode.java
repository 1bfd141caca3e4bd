/*
 * Shows the text held in MainActivity.htmlcode in a TextView, titled with the intent's "type"
 * extra, so the static field must be set before this activity starts.
 */
package com.su.responsetime;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

//显示源码或网页参数
public class HtmlCode extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_html_code);
        // The text comes through MainActivity.htmlcode, the type ("静态源码", "动态源码" or "网页参数")
        // through the intent.
        setTitle(getIntent().getStringExtra("type"));
        TextView code = findViewById(R.id.code);
        // The static is read once here, so later changes to it do not update this view.
        code.setText(MainActivity.htmlcode);
    }
}

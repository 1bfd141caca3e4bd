/*
 * Collects a page address and a keyword list from two text fields. On the start button it opens
 * MainActivity with them as the "urldata" and "stopdata" extras, plus a "b" extra that is true
 * only when the keyword text is not empty.
 */
package com.su.responsetime;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

//输入网址和拦截关键字
public class StartActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        final EditText url = findViewById(R.id.url);
        final EditText stopdata = findViewById(R.id.stopdata);

        findViewById(R.id.start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read once so that the same string feeds both the "stopdata" extra
                // and the emptiness check for "b".
                String keywords = stopdata.getText().toString();
                Intent intent = new Intent(StartActivity.this, MainActivity.class);
                intent.putExtra("urldata", url.getText().toString());
                intent.putExtra("stopdata", keywords);
                // An empty field would split to one empty keyword that blocks every request.
                intent.putExtra("b", !keywords.isEmpty());
                startActivity(intent);
            }
        });
    }
}

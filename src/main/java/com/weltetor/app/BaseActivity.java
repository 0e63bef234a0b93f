package com.weltetor.app;

import android.support.v7.app.AppCompatActivity;

// 所有页面的基类，主题见AndroidManifest.xml（无ActionBar）
public class BaseActivity extends AppCompatActivity {
}

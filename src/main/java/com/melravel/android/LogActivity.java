/*
 * Runs a Lua script passed in the launching Intent and shows what it prints. The activity
 * registers itself as the LuaExecutor's listener. Output and error callbacks are posted through
 * runOnUiThread as LogAppendTask runs, with flag 0 for output and 1 for errors, so the view is
 * touched only on the main thread. Completion is posted as a DispatchTask, and the executor is
 * destroyed along with the activity.
 */
package com.melravel.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import dispatch.DispatchTask;

public class LogActivity extends AppCompatActivity implements LuaExecutor.LuaExecuteListener {
    
    public LuaExecutor executor;
    public TextView outputView;
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R$layout.activity_lua_executor);
        
        // 设置Toolbar
        Toolbar toolbar = findViewById(R$id.toolbar);
        // Installs the toolbar as the action bar before getSupportActionBar() is queried for it.
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            toolbar.setNavigationContentDescription("");
        }
        
        outputView = findViewById(R$id.tv_output);
        
        // 初始化 LuaExecutor
        executor = new LuaExecutor(this);
        // The listener is set before executeCode so that output from the script is not missed.
        executor.setListener(this);
        
        // 获取传入的Lua代码并执行
        Intent intent = getIntent();
        String luaCode = intent.getStringExtra("com.melravel.android.EXTRA_LUA_CODE");
        // A missing or blank script runs nothing and leaves the output view empty.
        if (luaCode != null && !luaCode.trim().isEmpty()) {
            executor.executeCode(luaCode);
        } else {
            outputView.setText("");
        }
    }
    
    @Override
    public final void onOutput(String message) {
        runOnUiThread(new LogAppendTask(this, message, 0));
    }
    
    @Override
    public final void onError(String error) {
        runOnUiThread(new LogAppendTask(this, error, 1));
    }
    
    @Override
    public final void onComplete() {
        runOnUiThread(new DispatchTask(10, this));
    }
    
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow acts like the back button.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (executor != null) {
            executor.destroy();
        }
    }
}

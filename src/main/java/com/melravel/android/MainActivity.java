/*
 * Hosts the editor screen, where a WebView loads a decrypted HTML editor file and two JavaScript
 * bridges, files and android, are exposed to it. onCreate requests storage access, through
 * all-files access on Android 11 and later or runtime read and write permissions below that. It
 * then creates the AssetEncryptionManager before initializeUI, which asks that manager for the
 * editor file. Five toolbar buttons share the ButtonClickListener class and are told apart by an
 * index. onResume asks the manager to make sure assets are decrypted, and onDestroy destroys the
 * WebView and calls the manager's cleanup.
 */
package com.melravel.android;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends AppCompatActivity {

    // UI组件  
    public WebView webView;  
    /**
     * The view fields are public and are assigned in initializeUI, so they are null until onCreate
     * has run.
     */
    public ImageButton btnRun;  
    public ImageButton btnClear;  
    public ImageButton btnToggleSidebar;  
    public ImageButton btnSettings;  
    public ImageButton btnQuickChars;  


	public static final int DEFAULT_FLAGS = 0;

    // 核心组件  
    public AssetEncryptionManager assetEncryptionManager;  
    /**
     * Created in onCreate and exposed to the page's JavaScript as files. A LuaExecutor builds its
     * own separate instance.
     */
    public FilesApi filesApi;  
    
    // 快捷字符映射表  
    public final Map<Integer, String> charInsertMap = new HashMap<Integer, String>() {{  
        // Each quick-character view id is paired with its text. Double-brace initialization builds
        // an anonymous HashMap subclass when the activity is constructed. char_slash and
        // char_divide both map to "/".
        put(R$id.char_comment, "--");  
        put(R$id.char_quotes, "\"\"");  
        put(R$id.char_parentheses, "()");  
        put(R$id.char_brackets, "[]");  
        put(R$id.char_braces, "{}");  
        put(R$id.char_comparison, "<>");  
        put(R$id.char_equals, "=");  
        put(R$id.char_semicolon, ";");  
        put(R$id.char_slash, "/");  
        put(R$id.char_plus, "+");  
        put(R$id.char_minus, "-");  
        put(R$id.char_multiply, "*");  
        put(R$id.char_divide, "/");  
        put(R$id.char_exclamation, "!");  
        put(R$id.char_vertical_bar, "|");  
        put(R$id.char_ampersand, "&");  
        put(R$id.char_question, "?");  
        put(R$id.char_colon, ":");  
        put(R$id.char_comma, ",");  
        put(R$id.char_dot, ".");  
        put(R$id.char_percent, "%");  
        put(R$id.char_caret, "^");  
        put(R$id.char_tilde, "~");  
        put(R$id.char_concat, "..");  
        put(R$id.char_length, "#");  
    }};  
  
    @Override  
    public final void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        // The content view must be set before initializeUI looks up views.
        setContentView(R$layout.activity_main);  
  
        // Created before initializeUI so that it can be registered as a JavaScript interface.
        filesApi = new FilesApi();  
  
        // 1. 检查并获取存储权限（Android 11+ 需要所有文件访问权限）  
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? !Environment.isExternalStorageManager()
                : ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)  
                != PackageManager.PERMISSION_GRANTED) {  
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // This path goes through a settings screen instead of a permission dialog, so its
                // outcome never reaches onRequestPermissionsResult.
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION), 1002);
            } else {
                // The answer arrives in onRequestPermissionsResult under code 1001. Setup below
                // continues without waiting for it.
                ActivityCompat.requestPermissions(this,  
                        new String[]{  
                            android.Manifest.permission.READ_EXTERNAL_STORAGE,  
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE  
                        },  
                        1001);  
            }
        }  
  
        // 2. 初始化核心组件  
        assetEncryptionManager = new AssetEncryptionManager(this);  
          
        // 3. 初始化UI组件  
        initializeUI();  
    }  
  
    private void initializeUI() {  
        // 初始化Toolbar  
        Toolbar toolbar = findViewById(R$id.toolbar);  
        // The toolbar becomes the action bar, so menu handling goes through it.
        setSupportActionBar(toolbar);
        
        // 初始化WebView  
        webView = findViewById(R$id.webview_editor);  
          
        // 初始化控制按钮  
        btnRun = findViewById(R$id.btn_run);  
        btnClear = findViewById(R$id.btn_clear);  
        btnToggleSidebar = findViewById(R$id.btn_toggle_sidebar);  
        btnSettings = findViewById(R$id.btn_settings);  
        btnQuickChars = findViewById(R$id.btn_quick_chars);    
          
        // 配置WebView  
        WebSettings webSettings = webView.getSettings();  
        // JavaScript is needed both by the editor page and by the bridges below. File access lets
        // the WebView load local files.
        webSettings.setJavaScriptEnabled(true);  
        webSettings.setAllowFileAccess(true);  
        webSettings.setAllowContentAccess(true);  
  
        // 添加JavaScript接口  
        webView.addJavascriptInterface(filesApi, "files");  
        webView.addJavascriptInterface(new WebAppInterface(), "android");  
          
        // Setting a WebViewClient keeps navigation inside the WebView. onPageFinished adds nothing
        // beyond super.
        webView.setWebViewClient(new WebViewClient() {  
            @Override  
            public void onPageFinished(WebView view, String url) {  
                super.onPageFinished(view, url);  
            }  
        }); 
        webView.setWebChromeClient(new WebChromeClient());    
          
        // 检查解密的文件是否准备好并加载编辑器  
        if (assetEncryptionManager.isDecryptedFileReady("ace_editor.html")) {  
            String editorPath = assetEncryptionManager.getDecryptedAssetPath("ace_editor.html");  
            webView.loadUrl(editorPath);
          
        }  
  
        // 设置按钮点击事件  
        btnRun.setOnClickListener(new ButtonClickListener(this, 0));  
        btnClear.setOnClickListener(new ButtonClickListener(this, 1));  
        btnQuickChars.setOnClickListener(new ButtonClickListener(this, 2));  
        btnToggleSidebar.setOnClickListener(new ButtonClickListener(this, 3));  
        btnSettings.setOnClickListener(new ButtonClickListener(this, 4));  
    }  
    
    // JavaScript接口类  
    public class WebAppInterface {  
        /**
         * Calls from the page arrive on a WebView background thread. The bodies are empty, so each
         * call is accepted and ignored.
         */
        @JavascriptInterface  
        public void onCodeChange(String code) {  
            // 代码变更回调
        }  
        
        @JavascriptInterface  
        public void onCursorPositionChange(int row, int col) {  
            // 光标位置变更回调
        }  
        
        @JavascriptInterface  
        public void onSyntaxError(String error) {  
            // 语法错误回调
        }  
    }  
	
    @Override  
    public final void onResume() {  
        super.onResume();  
        // 确保asset文件已解密  
        if (assetEncryptionManager != null) {  
            // Runs on every return to the foreground, including right after onCreate.
            assetEncryptionManager.ensureAssetsDecrypted();  
        }  
    }  
      
    @Override  
    public final void onDestroy() {  
        super.onDestroy();  
        // 清理资源  
        if (webView != null) {  
            // The WebView is destroyed after super.onDestroy, and the manager is cleaned up after
            // that.
            webView.destroy();  
        }  
          
        // 清理资源  
        if (assetEncryptionManager != null) {  
            assetEncryptionManager.cleanup();  
        }  
    }  
	@Override  
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {  
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);  
		// Only code 1001 is handled. Just the first result, the read permission, is checked, and
		// an empty array from a cancelled request counts as a denial.
		if (requestCode == 1001) {  
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {  
				Toast.makeText(this, "存储权限已获得", Toast.LENGTH_SHORT).show();  
			} else {  
				Toast.makeText(this, "需要存储权限才能使用文件功能", Toast.LENGTH_LONG).show();  
			}  
		}  
	}  
	
	
}

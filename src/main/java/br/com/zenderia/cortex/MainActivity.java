/*
 * Hosts the app's one WebView, which loads a page from the appassets host, exposes a CortexBridge
 * to its scripts and builds responses for bundled assets and local media. loadAsset maps a path to
 * an asset stream with a MIME type. mediaResponse checks that a URI is app-private or
 * read-granted, then serves it whole or as one byte range. A picked document URI comes back
 * through onActivityResult, is added to grantedUris and passed to the pending callback.
 * Package-install status intents reach handleIntent from both onCreate and onNewIntent.
 */
package br.com.zenderia.cortex;

import app.web.BackInvokeCallback;
import app.web.ChromeClient;
import app.web.CompatHelper;
import app.web.CortexBridge;
import app.web.CortexWebViewClient;
import app.web.FinishOnFalseCallback;
import app.web.IoUtils;
import app.web.LimitedInputStream;
import app.web.ListCallback;
import app.web.ParcelFileInputStream;
import app.web.SystemBarsInsetsListener;
import app.web.WindowHelper;

import app.result.Failure;

import android.app.Activity;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import kotlin.Pair;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.Charsets;
import text.MatchGroups;
import text.MimeTypesKt;
import text.RangeHeader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Maps an extension key to a MIME type for bundled assets, and gives the fallback type for
     * media whose resolver type is unknown.
     */
    public static final LinkedHashMap mimeTypes;
    /**
     * Extension keys whose asset responses declare a utf-8 charset; assets of any other type are
     * sent with no encoding.
     */
    public static final Set textTypes;
    /**
     * Assigned in onCreate and read through getWebView, which throws if it is still unset.
     */
    public WebView webView;
    public CortexBridge bridge;
    /**
     * Callback waiting for the result of request code 20; onActivityResult invokes it once and
     * then clears it.
     */
    public ListCallback pendingCallback;
    public boolean debugEnabled;
    /**
     * Content URIs returned by the picker during this process; mediaResponse treats any of them as
     * readable without needing a persisted grant.
     */
    public final LinkedHashSet grantedUris = new LinkedHashSet();

    static {
        Pair[] pairs = {new Pair("html", "text/html"), new Pair("js", "text/javascript"), new Pair("mjs", "text/javascript"), new Pair("css", "text/css"), new Pair("json", "application/json"), new Pair("ttf", "font/ttf"), new Pair("png", "image/png"), new Pair("jpg", "image/jpeg"), new Pair("svg", "image/svg+xml"), new Pair("txt", "text/plain"), new Pair("wasm", "application/wasm")};
        // There are eleven pairs, so the map is sized with mapCapacity(11) to hold them all.
        LinkedHashMap map = new LinkedHashMap(MapsKt.mapCapacity(11));
        MapsKt.putAll(map, pairs);
        mimeTypes = map;
        textTypes = IoUtils.setOf(new String[]{"html", "js", "mjs", "css", "json", "svg", "txt"});
    }

    /**
     * Builds a response for a bundled asset. After the leading slashes are stripped, an empty path
     * becomes index.html, and any path containing ".." is rejected with SecurityException before
     * the asset is opened. For example, "//app.js" becomes "app.js", is typed through mimeTypes
     * and gets the utf-8 charset if its key is in textTypes. A missing asset surfaces as the
     * IOException from AssetManager.open.
     */
    public static final WebResourceResponse loadAsset(MainActivity mainActivity, String str) throws IOException {
        // strip leading slashes
        int start = 0;
        while (start < str.length() && str.charAt(start) == '/') {
            start++;
        }
        String obj = str.substring(start);
        if (obj.length() == 0) {
            obj = "index.html";
        }
        if (obj.indexOf("..", 0) >= 0) {
            throw new SecurityException("caminho");
        }
        String extensionKey = MimeTypesKt.toExtensionKey(obj);
        String str2 = (String) mimeTypes.get(extensionKey);
        // An extension key missing from the table falls back to a generic binary type, and since
        // it is not in textTypes it gets no charset.
        if (str2 == null) {
            str2 = "application/octet-stream";
        }
        return new WebResourceResponse(str2, textTypes.contains(extensionKey) ? "utf-8" : null, mainActivity.getAssets().open(obj));
    }

    /**
     * Serves a local media URI to the WebView. The URI is decoded, checked against the allowed
     * sources and opened read-only through the content resolver. It is returned as a 200 with the
     * whole body or, when a Range header matches, as a 206 with only the requested bytes. A
     * rejection or an open failure is thrown rather than turned into an error response.
     */
    public static final WebResourceResponse mediaResponse(MainActivity mainActivity, String str, Map map) throws IOException {
        Uri decodeUri = IoUtils.decodeUri(str);
        // only app-private files or granted content URIs may be served
        boolean allowed = false;
        String scheme = decodeUri.getScheme();
        if (scheme != null) {
            // Each hash test is paired with an equals check, so only the exact schemes "file" and
            // "content" can set allowed; any other scheme, or a null one, leaves it false.
            int hashCode = scheme.hashCode();
            if (hashCode == 3143036) {
                if (scheme.equals("file")) {
                    String path = decodeUri.getPath();
                    if (path != null) {
                        // A file URI passes when its canonical path starts with the canonical path
                        // of the files, cache or external files directory. getExternalFilesDir may
                        // return null, and the loop skips null entries.
                        List asList = Arrays.asList(mainActivity.getFilesDir(), mainActivity.getCacheDir(), mainActivity.getExternalFilesDir(null));
                        Intrinsics.checkNotNullExpressionValue(asList, "asList(...)");
                        if (!asList.isEmpty()) {
                            Iterator it2 = asList.iterator();
                            while (it2.hasNext()) {
                                File file = (File) it2.next();
                                if (file != null) {
                                    // Making both paths canonical resolves symlinks and "." or
                                    // ".." segments before the prefix test.
                                    String canonicalPath = new File(path).getCanonicalPath();
                                    Intrinsics.checkNotNullExpressionValue(canonicalPath, "getCanonicalPath(...)");
                                    String canonicalPath2 = file.getCanonicalPath();
                                    Intrinsics.checkNotNullExpressionValue(canonicalPath2, "getCanonicalPath(...)");
                                    if (canonicalPath.startsWith(canonicalPath2)) {
                                        allowed = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (hashCode == 951530617 && scheme.equals("content")) {
                // A content URI passes if its authority is "media", if the picker returned it in
                // this process, or if a persisted grant for that exact URI includes read access.
                if (Intrinsics.areEqual(decodeUri.getAuthority(), "media") || mainActivity.grantedUris.contains(decodeUri)) {
                    allowed = true;
                } else {
                    List<UriPermission> persistedUriPermissions = mainActivity.getContentResolver().getPersistedUriPermissions();
                    Intrinsics.checkNotNullExpressionValue(persistedUriPermissions, "getPersistedUriPermissions(...)");
                    if (!persistedUriPermissions.isEmpty()) {
                        Iterator<UriPermission> it = persistedUriPermissions.iterator();
                        while (it.hasNext()) {
                            UriPermission next = it.next();
                            if (Intrinsics.areEqual(next.getUri(), decodeUri) && next.isReadPermission()) {
                                allowed = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        if (!allowed) {
            throw new SecurityException("m\u00eddia n\u00e3o liberada");
        }
        // The resolver opens file URIs as well as content URIs, so both allowed schemes share this
        // path.
        ParcelFileDescriptor openFileDescriptor = mainActivity.getContentResolver().openFileDescriptor(decodeUri, "r");
        if (openFileDescriptor == null) {
            throw new IllegalStateException("sem arquivo");
        }
        // getStatSize is negative when the size is unknown, and a known length is needed for
        // Content-Length and for the range bounds.
        Long valueOf = Long.valueOf(openFileDescriptor.getStatSize());
        if (valueOf.longValue() < 0) {
            valueOf = null;
        }
        if (valueOf == null) {
            // The descriptor is closed here because no stream owns it yet; from the next step on,
            // the response stream wraps it.
            openFileDescriptor.close();
            throw new IllegalStateException("tamanho desconhecido");
        }
        long longValue = valueOf.longValue();
        // The type comes first from the resolver, then from the last path segment's extension key
        // in mimeTypes, and otherwise defaults to video/mp4.
        String type = mainActivity.getContentResolver().getType(decodeUri);
        if (type == null) {
            LinkedHashMap linkedHashMap = mimeTypes;
            String lastPathSegment = decodeUri.getLastPathSegment();
            String str3 = (String) linkedHashMap.get(lastPathSegment != null ? MimeTypesKt.toExtensionKey(lastPathSegment) : null);
            type = str3 == null ? "video/mp4" : str3;
        }
        ParcelFileInputStream parcelFileInputStream2 = new ParcelFileInputStream(openFileDescriptor);
        // Map.get is case-sensitive, so both common spellings of the header name are tried.
        String str5 = (String) map.get("Range");
        if (str5 == null) {
            str5 = (String) map.get("range");
        }
        RangeHeader find = null;
        if (str5 != null) {
            // Only the first bytes=start-end spec is used, and either number may be empty.
            Pattern pattern = Pattern.compile("bytes=(\\d*)-(\\d*)");
            Intrinsics.checkNotNullExpressionValue(pattern, "compile(...)");
            Matcher matcher = pattern.matcher(str5);
            Intrinsics.checkNotNullExpressionValue(matcher, "matcher(...)");
            if (matcher.find(0)) {
                find = new RangeHeader(matcher, str5);
            }
        }
        // Every media response advertises byte-range support and allows any origin to read it.
        Pair[] pairs = {new Pair("Accept-Ranges", "bytes"), new Pair("Access-Control-Allow-Origin", "*")};
        LinkedHashMap linkedHashMap2 = new LinkedHashMap(MapsKt.mapCapacity(2));
        MapsKt.putAll(linkedHashMap2, pairs);
        WebResourceResponse webResourceResponse;
        if (find == null) {
            linkedHashMap2.put("Content-Length", String.valueOf(longValue));
            webResourceResponse = new WebResourceResponse(type, null, 200, "OK", linkedHashMap2, parcelFileInputStream2);
        } else {
            // The match groups are built lazily and cached on the RangeHeader, so both reads share
            // one instance.
            if (find.groups == null) {
                find.groups = new MatchGroups(find);
            }
            MatchGroups matchGroups = find.groups;
            Intrinsics.checkNotNull(matchGroups);
            String str6 = (String) matchGroups.get(1);
            if (find.groups == null) {
                find.groups = new MatchGroups(find);
            }
            MatchGroups matchGroups2 = find.groups;
            Intrinsics.checkNotNull(matchGroups2);
            String str7 = (String) matchGroups2.get(2);
            // an empty start means the last N bytes
            long rangeStart = 0L;
            // Take a 1000-byte file: "bytes=-300" gives start 700, and a suffix longer than the
            // file leaves start at 0.
            if (str6.length() == 0) {
                long fromEnd = longValue - Long.parseLong(str7);
                if (fromEnd >= 0) {
                    rangeStart = fromEnd;
                }
            } else {
                rangeStart = Long.parseLong(str6);
            }
            long rangeEnd;
            // The end is clamped to the last byte only when both numbers are present. With 1000
            // bytes, "bytes=100-199" gives 100 to 199, "bytes=900-5000" stops at 999, and
            // "bytes=500-" runs to 999.
            if (str6.length() > 0 && str7.length() > 0) {
                rangeEnd = Math.min(Long.parseLong(str7), longValue - 1);
            } else {
                rangeEnd = longValue - 1;
            }
            // For bytes 100 to 199 of 1000 this sends Content-Length 100 and Content-Range "bytes
            // 100-199/1000".
            linkedHashMap2.put("Content-Length", String.valueOf((rangeEnd - rangeStart) + 1));
            linkedHashMap2.put("Content-Range", "bytes " + rangeStart + '-' + rangeEnd + '/' + longValue);
            // The limit counts from the start of the file, so rangeEnd + 1 stops reading right
            // after the last requested byte.
            LimitedInputStream limitedInputStream = new LimitedInputStream(parcelFileInputStream2, rangeEnd + 1);
            // Skipped bytes count against the limit, so the range's own bytes are what is left.
            limitedInputStream.skip(rangeStart);
            webResourceResponse = new WebResourceResponse(type, null, 206, "Partial Content", linkedHashMap2, limitedInputStream);
        }
        return webResourceResponse;
    }

    /**
     * Reports whether the system property debug.cortex.teste, read by running getprop, is exactly
     * "1" after trimming. Any failure, from starting the process to reading its output, yields
     * false instead of an exception.
     */
    public static boolean isTestMode() {
        Object result;
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"getprop", "debug.cortex.teste"});
            InputStream inputStream = process.getInputStream();
            Intrinsics.checkNotNullExpressionValue(inputStream, "getInputStream(...)");
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, Charsets.UTF_8);
            String text;
            // The process is destroyed in finally, so it is cleaned up whether or not reading
            // succeeds.
            try {
                text = IoUtils.readAll(new BufferedReader(inputStreamReader, 8192));
            } finally {
                // destroy also closes the process's streams
                process.destroy();
            }
            // trim surrounding whitespace
            int start = 0;
            int end = text.length() - 1;
            // Both Java whitespace and Unicode space characters are trimmed, so output such as
            // "1\n" compares equal to "1".
            while (start <= end && (Character.isWhitespace(text.charAt(start)) || Character.isSpaceChar(text.charAt(start)))) {
                start++;
            }
            while (end >= start && (Character.isWhitespace(text.charAt(end)) || Character.isSpaceChar(text.charAt(end)))) {
                end--;
            }
            result = Intrinsics.areEqual(text.subSequence(start, end + 1).toString(), "1");
        } catch (Throwable th) {
            result = new Failure(th);
        }
        // A caught Throwable was wrapped in Failure, and this line maps it to false.
        return (Boolean) (result instanceof Failure ? Boolean.FALSE : result);
    }

    /**
     * Returns the WebView created in onCreate; calling it before then throws an
     * uninitialised-property exception.
     */
    public final WebView getWebView() {
        WebView webView = this.webView;
        if (webView != null) {
            return webView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("web");
        throw null;
    }

    /**
     * Finds a display name for a picked URI. For a file URI it is the last path component;
     * otherwise it is the _display_name column of the first row from the content resolver. When
     * the query returns no cursor, no row or a null name, the result falls back to "video.mp4".
     */
    public final String resolveFileName(Uri uri) throws IOException, IllegalAccessException, InvocationTargetException {
        String str;
        String str2 = null;
        if (Intrinsics.areEqual(uri.getScheme(), "file")) {
            String path = uri.getPath();
            Intrinsics.checkNotNull(path);
            str = new File(path).getName();
            Intrinsics.checkNotNullExpressionValue(str, "getName(...)");
        } else {
            Cursor query = getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null);
            if (query != null) {
                // The cursor is closed on both paths: along with the thrown exception when reading
                // fails, and with null after a normal read.
                try {
                    if (query.moveToFirst()) {
                        str2 = query.getString(0);
                    }
                } catch (Throwable th) {
                    try {
                        throw th;
                    } finally {
                        IoUtils.closeQuietly(query, th);
                    }
                }
                IoUtils.closeQuietly(query, null);
                if (str2 != null) {
                    return str2;
                }
            }
            str = "video.mp4";
        }
        return str;
    }

    /**
     * Acts only on the install-status action and ignores other intents. A pending-user-action
     * status launches the intent carried in the extras, success does nothing here, and any other
     * status posts an "atualizacao" event to the page with a message and fraction 0. Exceptions,
     * checked or not, are rethrown unchecked through sneakyThrow.
     */
    public final void handleIntent(Intent intent) {
        try {
            if (Intrinsics.areEqual(intent.getAction(), "br.com.zenderia.cortex.INSTALACAO")) {
                CortexBridge cortexBridge = this.bridge;
                if (cortexBridge == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ponte");
                    throw null;
                }
                // A missing status extra reads as -999, which matches neither handled status and
                // so is reported as a failure.
                int intExtra = intent.getIntExtra("android.content.pm.extra.STATUS", -999);
                if (intExtra != PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    if (intExtra != PackageInstaller.STATUS_SUCCESS) {
                        JSONObject jSONObject = new JSONObject();
                        Object stringExtra = intent.getStringExtra("android.content.pm.extra.STATUS_MESSAGE");
                        // The installer's message is preferred; without it, the numeric status
                        // code is shown.
                        JSONObject put = jSONObject.put("texto", "Não instalou: " + (stringExtra != null ? stringExtra : Integer.valueOf(intExtra))).put("fracao", 0);
                        Intrinsics.checkNotNullExpressionValue(put, "put(...)");
                        cortexBridge.postEvent("atualizacao", put);
                        return;
                    }
                    return;
                }
                // From API 33 the typed parcelable lookup goes through CompatHelper, while older
                // versions use the untyped getParcelableExtra.
                Intent intent2 = Build.VERSION.SDK_INT >= 33 ? (Intent) CompatHelper.getParcelableIntentExtra(intent) : (Intent) intent.getParcelableExtra("android.intent.extra.INTENT");
                // NEW_TASK is added before the bridge's activity starts the carried intent; a
                // missing intent starts nothing.
                Intent flags = intent2 != null ? intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) : null;
                if (flags != null) {
                    cortexBridge.activity.startActivity(flags);
                }
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Handles only request code 20 and passes other codes to the superclass. A result that is not
     * RESULT_OK, or that carries no data, counts as no selection.
     */
    public final void onActivityResult(int i, int i2, Intent intent) {
        Uri uri;
        if (i != 20) {
            super.onActivityResult(i, i2, intent);
            return;
        }
        if (intent != null) {
            uri = intent.getData();
        } else {
            uri = null;
        }
        if (i2 != RESULT_OK) {
            uri = null;
        }
        if (uri != null) {
            // The URI is remembered for this process before persistent read access is requested
            // for it. Providers that refuse persistence throw,
            // and that exception is ignored.
            this.grantedUris.add(uri);
            try {
                getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Throwable th) {
            }
        }
        // The pending callback gets a one-element list with the URI, or an empty list, and is
        // cleared afterwards so it runs at most once per request.
        ListCallback listCallback = this.pendingCallback;
        if (listCallback != null) {
            List singletonList = uri != null ? Collections.singletonList(uri) : EmptyList.INSTANCE;
            Intrinsics.checkNotNullExpressionValue(singletonList, "singletonList(...)");
            listCallback.accept(singletonList);
        }
        this.pendingCallback = null;
    }

    public final void onBackPressed() {
        // Back is first offered to the page: the script calls window.voltar when it exists and
        // otherwise evaluates to false, and the result goes to FinishOnFalseCallback.
        getWebView().evaluateJavascript("window.voltar ? voltar() : false", new FinishOnFalseCallback(this));
    }

    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // One dark color is used for the status bar, the navigation bar, the WebView and its
        // container.
        int parseColor = Color.parseColor("#0A0A0B");
        getWindow().setStatusBarColor(parseColor);
        getWindow().setNavigationBarColor(parseColor);
        // Remote WebView debugging is on only in debuggable builds.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // The WebView must be assigned before any getWebView call below, which would otherwise
        // throw.
        this.webView = new WebView(this);
        getWebView().setBackgroundColor(parseColor);
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setBackgroundColor(parseColor);
        frameLayout.addView(getWebView());
        setContentView(frameLayout);
        // From API 30 the window stops fitting system windows, and the container applies the
        // insets through SystemBarsInsetsListener.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowHelper.disableFitsSystemWindows(getWindow());
            frameLayout.setOnApplyWindowInsetsListener(new SystemBarsInsetsListener());
        }
        WebSettings settings = getWebView().getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // File and content URL access inside the WebView are both switched off.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        // The bridge is created before it is registered as the CortexAndroid object that page
        // scripts can see.
        this.bridge = new CortexBridge(this);
        WebView webView = getWebView();
        CortexBridge cortexBridge = this.bridge;
        if (cortexBridge != null) {
            webView.addJavascriptInterface(cortexBridge, "CortexAndroid");
            getWebView().setWebChromeClient(new ChromeClient());
            getWebView().setWebViewClient(new CortexWebViewClient(this));
            // On API 33 and above, back navigation also goes through a callback on the
            // OnBackInvokedDispatcher.
            if (Build.VERSION.SDK_INT >= 33) {
                CompatHelper.registerBackCallback(getOnBackInvokedDispatcher(), new BackInvokeCallback(this));
            }
            // The test URL is chosen only when the launch intent has a "teste" extra and the
            // property is "1". The extra is checked first, so getprop runs only when the extra is
            // present.
            getWebView().loadUrl(getIntent().hasExtra("teste") && isTestMode() ? "https://appassets.androidplatform.net/index.html?teste=1" : "https://appassets.androidplatform.net/index.html");
            Intent intent = getIntent();
            Intrinsics.checkNotNullExpressionValue(intent, "getIntent(...)");
            // The launch intent goes through the same install-status handling as the later intents
            // that onNewIntent passes on.
            handleIntent(intent);
            return;
        }
        Intrinsics.throwUninitializedPropertyAccessException("ponte");
        throw null;
    }

    public final void onDestroy() {
        // The WebView is destroyed before the superclass tears down the activity.
        getWebView().destroy();
        super.onDestroy();
    }

    public final void onNewIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "i");
        super.onNewIntent(intent);
        // New intents delivered to the running activity get the same install-status handling.
        handleIntent(intent);
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original Throwable propagates unchanged; the
        // return type only lets callers write throw.
        throw (T) thrown;
    }
}

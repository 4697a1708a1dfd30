/*
 * Runs DataJsonAcquirer against a throwaway HTTP server on a free loopback port and checks the
 * error code left in the result bean for each kind of answer. setUp starts the server and tearDown
 * stops it. Each test sets mStatus and mBody before a request; the handler replies with them and
 * records the raw query string, so sent parameters can be checked. Server codes and HTTP statuses
 * map to fixed values, and a failure while reading the JSON, or having no network, ends in a
 * negative code instead of an exception.
 */
package com.music.taihe.sdk.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.music.taihe.sdk.link.bean.Music;
import com.music.taihe.sdk.manager.PlayerManager;
import com.music.taihe.sdk.oauth.bean.Oauth;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class DataJsonAcquirerTest {

    private HttpServer mServer;
    private Context mContext;
    /**
     * These are volatile because the test thread writes them while the server's handler thread
     * reads mStatus and mBody and writes mQuery.
     */
    private volatile int mStatus;
    private volatile String mBody;
    private volatile String mQuery;

    @Before
    public void setUp() throws IOException {
        mContext = RuntimeEnvironment.getApplication();
        PlayerManager.setAppContext(mContext);
        // Port 0 lets the system pick a free port; every url reads the real one back from
        // getAddress.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                mQuery = exchange.getRequestURI().getRawQuery();
                byte[] body = mBody.getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(mStatus, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        mServer.start();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    /**
     * Sends one acquire to /v1/x with the given status and body, and returns the bean the acquirer
     * gives back, which carries the error code.
     */
    private <T extends com.music.taihe.sdk.link.bean.BaseObject> T fetch(int status, String body, T obj) {
        mStatus = status;
        mBody = body;
        String url = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/v1/x";
        return new DataJsonAcquirer<T>().acquire(mContext, url, obj);
    }

    @Test
    public void successJsonIsParsedAndMapped() {
        Music music = fetch(200, "{\"error_code\":22000,\"songinfo\":{\"song_id\":\"7\",\"title\":\"歌\"},"
                + "\"files\":[{\"file_link\":\"http://h/7.mp3\",\"file_size\":10}]}", new Music());
        // A server error_code of 22000 comes back as 50000, and the song fields are still mapped.
        assertEquals(50000, music.getErrorCode());
        assertEquals(1, music.mMusicFiles.size());
        assertEquals("歌", music.getSong(music.mMusicFiles.get(0)).mSongName);
        assertEquals("http://h/7.mp3", music.getSong(music.mMusicFiles.get(0)).mOnlineUrl);
    }

    @Test
    public void serverErrorCodesAndBadJson() {
        assertEquals(-904, fetch(200, "{\"error_code\":22005}", new Oauth()).getErrorCode());
        assertEquals(-903, fetch(200, "{\"error_code\":22901}", new Oauth()).getErrorCode());
        assertEquals(-908, fetch(200, "{\"error_code\":12345}", new Oauth()).getErrorCode());
        // A body that is not JSON gives -902.
        assertEquals(-902, fetch(200, "<html>oops</html>", new Oauth()).getErrorCode());
    }

    @Test
    public void httpStatusCodes() {
        assertEquals(-905, fetch(401, "{}", new Oauth()).getErrorCode());
        assertEquals(-904, fetch(400, "{}", new Oauth()).getErrorCode());
        assertEquals(-907, fetch(404, "{}", new Oauth()).getErrorCode());
        // A 500 status gives -907 even though its body carries the 22000 success code, so the
        // status is judged before the body.
        assertEquals(-907, fetch(500, "{\"error_code\":22000}", new Oauth()).getErrorCode());
    }

    @Test
    public void paramsAreSent() {
        mStatus = 200;
        mBody = "{\"error_code\":22000}";
        String url = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/v1/x";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("songid", "7");
        DataJsonAcquirer<Oauth> acquirer = new DataJsonAcquirer<Oauth>();
        // With a parameter map, the request carries the map as its query, here songid=7.
        assertEquals(50000, acquirer.acquire(mContext, url, params, new Oauth(), null, 0).getErrorCode());
        assertEquals("songid=7", mQuery);
        mQuery = null;
        acquirer.get(mContext, url + "?a=1", params, new BasicNameValuePair("Accept", "*/*"), new Oauth());
        // get keeps the query already in the url and appends the map after an ampersand.
        assertEquals("a=1&songid=7", mQuery);
    }

    @Test
    public void exceptionWhileReadingIsAnError() {
        // a files entry that is no object: Music.parse throws after reading error_code 22000
        String body = "{\"error_code\":22000,\"files\":[null]}";
        assertEquals(-902, fetch(200, body, new Music()).getErrorCode());
        String url = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/v1/x";
        // These calls reuse the status 200 and the failing body left by the fetch above, so get
        // and post with null parameters also end in -902.
        assertEquals(-902, new DataJsonAcquirer<Music>().get(mContext, url, null,
                new BasicNameValuePair("Accept", "*/*"), new Music()).getErrorCode());
        assertEquals(-902, new DataJsonAcquirer<Music>().post(mContext, url, null, new Music()).getErrorCode());
    }

    @Test
    public void offlineSkipsTheRequest() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        mBody = null; // 若真的发出请求，服务端会出错
        Oauth oauth = new DataJsonAcquirer<Oauth>().acquire(mContext,
                "http://127.0.0.1:" + mServer.getAddress().getPort() + "/", new Oauth());
        // With no active network the acquirer returns -900 without connecting.
        assertEquals(-900, oauth.getErrorCode());
    }
}

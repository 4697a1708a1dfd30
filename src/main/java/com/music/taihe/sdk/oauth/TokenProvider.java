/*
 * Returns an OAuth access token and caches it on the PlayerManager singleton, so the network is
 * only called while no non-empty token is stored.
 */
package com.music.taihe.sdk.oauth;

import com.music.taihe.sdk.config.WebConfig;
import com.music.taihe.sdk.manager.PlayerManager;
import com.music.taihe.sdk.network.DataJsonAcquirer;
import com.music.taihe.sdk.oauth.bean.Oauth;
import com.music.taihe.sdk.utils.StringUtils;
import com.music.taihe.sdk.utils.log.LogUtil;

public class TokenProvider {

    /**
     * 获取 accessToken
     *
     * @return String accessToken
     */
    public static String fetchAccessToken() {
        String accessToken = null;
        // A stored non-empty token is returned as is, and expiresIn is not checked.
        if (!StringUtils.isEmpty(PlayerManager.getInstance().accessToken)) {
            LogUtil.d("have already get token = " + PlayerManager.getInstance().accessToken);
            accessToken = PlayerManager.getInstance().accessToken;
        } else {
            DataJsonAcquirer<Oauth> dataJsonAcquirer = new DataJsonAcquirer<Oauth>();
            // The last argument is 3600 * 1000, which evaluates to 3,600,000 milliseconds, or one
            // hour.
            Oauth oauth = dataJsonAcquirer.acquire(PlayerManager.getInstance().getAppContext(), WebConfig.getOauthUrl(), new Oauth(), 3600 * 1000);
            // Only a response with error code 50000 and a non-empty token is cached. Any other
            // result leaves the cache empty and returns null, so the next call asks the network
            // again.
            if (oauth != null && oauth.getErrorCode() == 50000 && !StringUtils.isEmpty(oauth.accessToken)) {
                PlayerManager.getInstance().accessToken = oauth.accessToken;
                LogUtil.d("token request net succeed, token = " + PlayerManager.getInstance().accessToken);
                accessToken = oauth.accessToken;
            }
        }

        return accessToken;
    }
}

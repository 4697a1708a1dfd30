/*
 * Eagerly created singleton holding the one active NetworkSensor, which DefaultHttpExecutor reads
 * at the start of each request.
 */
package com.music.taihe.sdk.network;

/**
 * 保存当前注册的 NetworkSensor
 */
public class NetworkProvider {

    private static final NetworkProvider sInstance = new NetworkProvider();

    /**
     * Volatile so that a sensor registered on one thread is seen by requests running on other
     * threads.
     */
    private volatile NetworkSensor mNetworkSensor;

    private NetworkProvider() {
    }

    public static NetworkProvider getNetworkProvider() {
        return sInstance;
    }

    /**
     * 后注册的替换先注册的
     */
    public void registerNetworkSensor(NetworkSensor sensor) {
        mNetworkSensor = sensor;
    }

    /**
     * 没有注册时为 null
     */
    public NetworkSensor getNetworkSensor() {
        return mNetworkSensor;
    }
}

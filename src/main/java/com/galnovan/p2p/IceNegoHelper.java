/*
 * Exposes the native ICE negotiation entry points. accept answers a remote offer and connect
 * starts one; each returns an IceSession, or null on failure. Overloads fill in default STUN/TURN
 * settings. The NAT-type queries feed getType, which classifies a route as relay, direct P2P or
 * unknown.
 */
package com.galnovan.p2p;

/** 负责协商 */
public final class IceNegoHelper
{
    public static final int P2P_TYPE_RELAY = 1;   /* 中继路线，耗费服务器带宽资源 */
    public static final int P2P_TYPE_P2P = 2;
    public static final int P2P_TYPE_UNKNOWN = 3; /* 没有尝试P2P */

    /**
     * 等待连接
     */
    public IceSession accept(DeviceNode devNode, byte[] rsdp)
    {
        // Defaults are STUN and TURN on (1) and both server addresses null, which the native
        // documentation reads as the default configuration.
        return accept(devNode, rsdp, 1, 1, null, null);
    }

    /**
     * 等待连接
     * @param useStun 是否使用STUN
     */
    public IceSession accept(DeviceNode devNode, byte[] rsdp, int useStun)
    {
        // The caller chooses STUN, while TURN stays on and the default servers are used.
        return accept(devNode, rsdp, useStun, 1, null, null);
    }

    /**
     * 等待连接
     * @param stunServer STUN服务器地址，格式：IP:端口
     *        如果stun和relay都为空，则使用默认配置
     * @param turnServer TURN服务器地址，格式：IP:TOKEN
     * @note stunServer和turnServer也可以同时为空，这表示不用STUN/TURN
     * @return 返回一个IceSession对象. 用来处理后续p2p通信. null表示失败.
     */
    public native IceSession accept(DeviceNode devNode, byte[] rsdp, 
                                    int useStun, int useTurn,
                                    String stunServer, String turnServer);

    /** 尝试连接 */
    public IceSession connect(DeviceNode devNode, String sdp)
    {
        // Same defaults as accept: STUN and TURN enabled, with null server addresses.
        return connect(devNode, sdp, 1, 1, null, null);
    }

    /**
     * 尝试连接
     * @param useStun 是否使用STUN
     */
    public IceSession connect(DeviceNode devNode, String sdp, int useStun)
    {
        return connect(devNode, sdp, useStun, 1, null, null);
    }

    /**
     * 尝试连接
     * @param useStun 是否使用STUN
     * @param useTurn 是否启用TURN功能
     */
    public native IceSession connect(DeviceNode devNode, String sdp, 
                                     int useStun, int useTurn,
                                     String stunServer, String turnServer);

    /** 根据NAT类型判断是否需要STUN */
    public native int isStunNeeded(int natType);

    /** 根据NAT类型判断是否需要TURN */
    public native int isTurnNeeded(int natType);

    /** 内网/外网侦测，判断自身是否能出外网 */
    public native int isOuterNetReachable(int natType);

    /**
     * 检查NAT类型
     * natType[0]：本地NAT类型
     * natType[1]：对方NAT类型
     */
    public native int natCheck(byte[] sdp, int[] nat_type);

    static
    {
        // Loads the shared JNI library that backs every native method of this class.
        System.loadLibrary("txp2pjni");
    }

    /** 根据NAT类型得出P2P类型 */
    public int getType(int natType)
    {
        int useStun = isStunNeeded(natType);
        int useTurn = isTurnNeeded(natType);
        // TURN takes precedence, so if it is needed the route is relay whatever STUN says. Only
        // the value 1 counts as yes: turn=0 with stun=1 gives P2P_TYPE_P2P (2), and turn=0 with
        // stun=0 gives P2P_TYPE_UNKNOWN (3).
        if (useTurn == 1)
        {
            return P2P_TYPE_RELAY;
        }

        return useStun == 1 ? P2P_TYPE_P2P : P2P_TYPE_UNKNOWN;
    }
}

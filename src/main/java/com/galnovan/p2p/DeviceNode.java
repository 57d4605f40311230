/*
 * Wraps a native device-node library for a peer-to-peer messaging account. The caller builds it
 * with an account domain, then calls init with server credentials and an optional BuddyListener.
 * After that it exchanges messages and manages buddies through native calls. The native layer
 * keeps its own state behind jniptr and calls back into the private buddy methods, which forward
 * to the listener stored by init. Results of send, recv and isOnline are documented against the
 * Conn* codes below, where 0 is success and negatives are failures.
 */
package com.galnovan.p2p;

public class DeviceNode
{
    /**
     * Callbacks for buddy subscription and presence events. Each returned int goes back to the
     * native caller, and when no listener is set the device node answers 0 instead.
     */
    public interface BuddyListener
    {
        /** 返回码：允许 */
        int buddySub(DeviceNode dev, String buddyid);
        /** 返回码：允许 */
        int buddyUnsub(DeviceNode dev, String buddyid);
        /** 返回码：允许 */
        int buddyOnline(DeviceNode dev, String buddyid, String loc);
        /** 返回码：允许下线转外网 */
        int buddyOffline(DeviceNode dev, String buddyid);
    }

    /**
     * The account domain is only kept in msg here and is handed to the native init later; jniptr
     * starts at 0 and is left to the native layer.
     */
    public DeviceNode(String accdomain)
    {
        jniptr = 0;
        msg = accdomain;
    }

    public int init(String server, String devid, String pswd,
                    String subdomain, BuddyListener listener)
    {
        // Stored before the native init runs, so any callback made during or after it finds the
        // listener that the private forwarding methods read.
        buddyListener = listener;
        // Passes the domain given to the constructor as the fifth, accdomain argument.
        return init(server, devid, pswd, subdomain, msg);
    }

    private native int init(String server, String devid, String pswd,
                            String subdomain, String accdomain);

    // 以下回调由native层调用，转发给BuddyListener，无监听者时返回0
    private int buddySub(String buddyid)
    {
        return buddyListener != null ? buddyListener.buddySub(this, buddyid) : 0;
    }

    private int buddyUnsub(String buddyid)
    {
        return buddyListener != null ? buddyListener.buddyUnsub(this, buddyid) : 0;
    }

    private int buddyOnline(String buddyid, String loc)
    {
        return buddyListener != null ? buddyListener.buddyOnline(this, buddyid, loc) : 0;
    }

    private int buddyOffline(String buddyid)
    {
        return buddyListener != null ? buddyListener.buddyOffline(this, buddyid) : 0;
    }

    /** 终止 */
    public native int term();

    /**
     * 接收指定设备发来的消息
     * @return 返回ConnNoError(0)表示成功，其他值表示失败。
     */
    public int recv(String from, byte[] data, int[] len)
    {
        // Uses -1, which the documentation describes as the socket's default timeout, so this
        // overload can block until that timeout.
        return recv(from, data, len, -1);
    }

    /**
     * 接收指定设备发来的消息
     * @param timeoutMs
     *        -1表示使用系统默认该socket的消息超时时间（TCP连接上）。
     *        0表示不阻塞、立即返回、非阻塞
     *        其他大于0的值表示超时时间，单位：微秒。如果超时，则返回0。
     * @return 返回ConnNoError(0)表示成功，其他值表示失败。
     */
    public native int recv(String from, byte[] data, int[] len, 
                           int timeoutMs);

    /**
     * 发送报文给指定设备
     * @return 返回ConnNoError(0)表示成功，其他值表示失败。
     */
    public native int send(String to, byte[] data, int len);

    /**
     * 通过服务器接收消息，心跳包和外网设备注册信息通过此接口接收。
     * @param data
     * @param timeoutMs
     *        -1表示使用系统默认该socket的消息超时时间（TCP连接上）。
     *        0表示不阻塞、立即返回、非阻塞
     *        其他大于0的值表示超时时间，单位：微秒。如果超时，则返回0。
     * @return 返回ConnNoError(0)表示接收到来自服务器的消息，value为消息类型，不空表示为无消息值为字符串。否则表示失败，值为0。
     */
    public native String recvAll(byte[] data, int[] len, int timeoutMs);

    /**
     * 心跳检测
     */
    public native int recvCon(byte[] data);

    /**
     * 接收指令
     * @param from
     * @param data  字节数组
     * @param len   字节数组长度
     * @return      0表示成功，负数表示失败。
     *              如果是本地设备则from不为空，如果是外网设备，则from为近一步用于云端登录的数字域账号，
     *              如果是云端命令，则from为null，如:logout, relogin))。
     */
    public native int recvCmd(String from, byte[] data, int[] len);

    /**
     * 向一个外网设备添加好友，该接口与标准的设备树接口不同，标准接口是当外网设备上线时才接收注册请求。
     */
    public native int addBuddy(String jid);

    /** 向一个外网设备删除好友 */
    public native int delBuddy(String jid);

    /** 判断指定设备是否在线，注意：只有添加为好友的设备才可以。 0表示不在线，否则为在线。 */
    public native int isBuddyOnline(String jid);

    /**
     * 返回该本地域账号是否处于登录成功状态
     * @return 返回ConnNoError(0)表示成功，其他值表示失败。
     */
    public native int isOnline();
    
    /**
     * Null unless init was given a listener; each private callback checks it and returns 0 when it
     * is absent.
     */
    private BuddyListener buddyListener;
    /** 保存jni指针变量 */
    private long jniptr;
    /**
     * Account domain from the constructor, reused as the accdomain argument of native init.
     */
    private String msg;

    static
    {
        // Loads the JNI library when the class is first initialised, before any native method can
        // be called.
        System.loadLibrary("txp2pjni");
    }

    // 消息域错误码
    public static final int ConnNoError = 0;
    /**
     * Negative values name failure causes reported by the native calls, and ConnNoError (0) means
     * success.
     */
    public static final int ConnStreamError = -1;
    /** 版本不兼容 */
    public static final int ConnStreamVersionError = -2;
    public static final int ConnStreamClosed = -3;
    /** 需要代理认证 */
    public static final int ConnProxyAuthRequired = -4;
    /** 代理认证失败 */
    public static final int ConnProxyAuthFailed = -5;
    public static final int ConnProxyNoSupportedAuth = -6;
    public static final int ConnIoError = -7;
    /** 消息解析出错 */
    public static final int ConnParseError = -8;
    /** 服务主机连接不上 */
    public static final int ConnConnectionRefused = -9;
    /** 服务器域名解析失败 */
    public static final int ConnDnsError = -10;
    public static final int ConnOutOfMemory = -11;
    public static final int ConnNoSupportedAuth = -12;
    /** TLS协商失败 */
    public static final int ConnTlsFailed = -13;
    public static final int ConnTlsNoAvailable = -14;
    public static final int ConnCompressionFailed = -15;
    /** 用户身份认证失败 */
    public static final int ConnAuthenticationFailed = -16;
    /** 需用户主动断开 */
    public static final int ConnUserDisconnected = -17;
    /** 连接未连接 */
    public static final int ConnNotConnected = -18;
}

/*
 * Wraps a native reliable-UDP socket tied to an IceSession component. A process-wide table of 200
 * port slots, starting at port 9000, tracks which local ports these objects hold. initWrapper must
 * run first to allocate that table and start the native layer. createAndBind or createAndListen
 * then claim the first free slot that binds, and destroyWrapper returns the slot before destroying
 * the native socket.
 */
package com.galnovan.p2p;

public class TxRudp
{
    /**
     * Shared by all instances: index i stands for port START_PORT + i and is true while free; it
     * stays null until initWrapper runs.
     */
    private static boolean[] freePorts;
    /**
     * Slot this object claimed, or -1 if none; destroyWrapper frees a slot only when this is set.
     */
    private int bindPortIndex = -1;
    // 保存jni指针变量
    private long jniptr;

    private static native void init();

    private static native void term();

    private native int bind(int port);

    public native TxRudp create(IceSession owner, int compId, String targetDevice);
    
    public native int connect();
    
    public native int listen();
    
    public native TxRudp accept() throws Exception;
    
    public native TxRudp accept2(int timeoutUs) throws Exception;
    
    public native int send(byte[] data, int offset, int len);
    
    public native int sendall(byte[] data, int offset, int len);
    
    public native int recv(byte[] data, int offset, int len);
    
    public native int recv2(byte[] data, int offset, int len, int timeoutUs);
    
    private native int destroy();
    
    /**
     * @param isSend - true表示发送速度，转发上限速度，false表示接收速度
     * @return - 速度，单位kbps 
     */
    public native int getSpeed(boolean isSend);

    public static void initWrapper()
    {
        // Rebuilds the table with every slot free, so any slots claimed before this call are
        // forgotten.
        freePorts = new boolean[MAX_PORT_COUNT];
        for (int i = 0; i < MAX_PORT_COUNT; i++)
        {
            freePorts[i] = true;
        }
        TxRudp.init();
    }
    
    public static void termWrapper()
    {
        TxRudp.term();
    }
    
    /** 创建Rudp端口 */
    public TxRudp create(IceSession owner, int compId)
    {
        return create(owner, compId, null);
    }

    /** 创建Rudp连接，分配端口 */
    public TxRudp createAndBind(IceSession owner, int compId, String targetDevice)
    {
        // The native create is called on this object and its result is only checked for null; the
        // bind below and the returned object are both this.
        TxRudp ret = create(owner, compId, targetDevice);
        if (ret == null)
        {
            return null;
        }

        int retry = 0;
        while (retry < MAX_PORT_COUNT)
        {
            // Skips slots already held in this process, but a busy slot still uses up one of the
            // 200 attempts.
            if (!freePorts[retry])
            {
                retry++;
                continue;
            }

            // A slot index maps to a port, so retry 5 binds 9005; a nonzero bind result moves on
            // to the next slot.
            int err = bind(START_PORT + retry);
            if (err == 0)
            {
                freePorts[retry] = false;
                bindPortIndex = retry;
                return this;
            }

            retry++;
        }

        // Reached after all 200 slots fail: the native socket is destroyed and null returned, and
        // no slot was marked taken.
        destroy();
        System.out.println("TxRudp no free port");
        return null;
    }

    /** 监听Rudp连接，自动分配端口 */
    public TxRudp createAndListen(IceSession owner, int compId, String targetDevice)
    {
        int retry = 0;
        while (retry < MAX_PORT_COUNT)
        {
            // A fresh native socket is created on each attempt because a failed bind or listen is
            // followed by destroy below.
            TxRudp ret = create(owner, compId, targetDevice);
            if (ret == null)
            {
                return null;
            }

            if (freePorts[retry])
            {
                int err = bind(START_PORT + retry);
                // The slot is claimed only if both bind and listen return 0, and listen is skipped
                // when bind fails.
                if (err == 0 && listen() == 0)
                {
                    freePorts[retry] = false;
                    bindPortIndex = retry;
                    return this;
                }
            }

            // 本端口不可用，销毁后重新创建再试下一个端口
            destroy();
            retry++;
        }

        System.out.println("TxRudp no free port");
        return null;
    }

    public int destroyWrapper()
    {
        if (bindPortIndex != -1)
        {
            // Marks the port free again for later createAndBind and createAndListen calls.
            freePorts[bindPortIndex] = true;
        }
        return destroy();
    }

    private static final int START_PORT = 9000;
    private static final int MAX_PORT_COUNT = 200;

    static
    {
        // Loads the three native libraries in this order at class initialisation, before init or
        // any other native call.
        System.loadLibrary("udt");
        System.loadLibrary("txp2p");
        System.loadLibrary("txp2pjni");
    }
}

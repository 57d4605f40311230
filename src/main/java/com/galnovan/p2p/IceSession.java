package com.galnovan.p2p;

/**
 * Call the native steps in the order given at startNego. Master and slave differ only in when
 * inputSdp runs.
 */
public class IceSession
{
    // 保存jni指针变量
    private long jniptr;

    public IceSession()
    {
        // 0 means no native session is attached yet.
        jniptr = 0;
    }

    static
    {
        System.loadLibrary("txp2pjni");
    }

    /**
     * 检查NAT类型
     * natType[0]：本地NAT类型
     * natType[1]：对方NAT类型
     */
    public native int checkNatType(byte[] sdp, int[] nat_type);

    /**
     * 初始化. 用于master/slave方后续协商.
     * @param param 参考{@link IceSessionInitParam}.
     * @return 0表示成功，负数表示失败.
     */
    public native int init(IceSessionInitParam param);

    /**
     * native方法.
     * master方协商过程是:
     *      startNego->getSdp->inputSdp->select
     * slave方协商过程是:
     *      inputSdp->startNego->getSdp->select
     * 
     */
    public native int startNego();
    
    /**
     * Master calls this after startNego. Slave calls it after inputSdp and startNego.
     */
    public native int getSdp(byte[] sdp, int[] len);

    /**
     * Slave calls this first. Master calls it after getSdp, with the peer's SDP.
     */
    public native int inputSdp(byte[] sdp, int len);

    /**
     * native方法.
     * @param readComps - 想要读的fd.
     * @param writeComps - 想要写的fd.
     * @param count - fds数组长度.
     * @param results - 函数调用成功的话, 保存有结果的fds.
     * @return 发现正读或正写的fd. 0表示还有fd还没协商完毕; 
     *         负数，表示IceSession内部错误; 
     *         整数部分大于0, 表示可读或可写的fd个数.
     */
    public native int select(int[] readComps, int[] writeComps, int count,
                             int[] results);
    
    public native int send(int compId, byte[] data, int size);
    
    public native int recv(int compId, byte[] data, int[] size);
    
    public native int recv2(int compId, byte[] data, int[] size, int timeoutUs);
    
    public native int setOption(int option);

    public native int getOption(int[] option);
    
    public native int term();
}

package com.galnovan.p2p;

/**
 * {@link IceSession#init}的参数.
 */
public final class IceSessionInitParam
{
    /** 一般为1 */
    public int compCount;

    /**
     * master=1，表示init方是主控方，slave=0，表示init方非主控方。
     */
    public int master;

    /**
     * STUN服务器地址，格式：IP。
     * 不需传端口号，传空字符串表示使用默认的STUN服务器。
     */
    public String stunServer;

    /** 一般为3478 */
    public int stunPort;

    /**
     * 空表示使用默认的TURN服务器
     * 格式：IP
     * (有些TURN服务器认证信息是通过请求参数的方式传过去，可查看具体服务器类型)
     */
    public String turnServer;

    /** 没请求参数，不需传端口号，端口号认服务器类型 */
    public int turnPort;

    /** 没有请求参数，不需传token */
    public String turnUser;

    /** 没有请求参数，不需传token */
    public String turnPasswd;

    /**
     * 用于设置TURN协议传输类型，0表示UDP，其他表示TCP。
     */
    public int turnTcp;
}

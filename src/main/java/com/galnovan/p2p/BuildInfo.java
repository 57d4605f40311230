/*
 * Holds compile-time string constants that identify the source commit, branch, build host and
 * build time of this library.
 */
package com.galnovan.p2p;

public final class BuildInfo
{
    /** git commit信息 */
    public static final String GIT_COMMIT = "234eb5a10fcfa9d0dad90c3dcdaceb9aea069684";

    /** git branch信息 */
    public static final String GIT_BRANCH = "master";

    /** 编译者 */
    public static final String BUILDER = "builder@Linux build-host.example 4.4.0-24-generic";

    /** 编译时间 */
    public static final String DATE = "2016/07/01 10:15:19";
}

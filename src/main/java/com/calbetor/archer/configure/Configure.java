/*
 * Mutable static settings; the pool size is read only when a pool is built, so later changes leave
 * existing pools as they are.
 */
package com.calbetor.archer.configure;

public class Configure {

    public static class FixThreadPool{
        public  static int NUMBER = 3;
    }


    public static class RunnableConfigure{
        public static int CONNECT_TIMEOUT = 30000;
        public static int READ_TIMEOUT = 30000;
    }
}

/*
 * Measures how long a named step takes: audit records the start time, and closing the returned
 * Auditable logs the elapsed milliseconds and passes the same figure to Monitor.add.
 */
package kd.scmc.ccm.common.apm;

import kd.bos.audit.Auditable;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.ccm.business.monitor.Monitor;

/**
 * 信控处理耗时审计
 */
public class Audit {

    private static final Log logger = LogFactory.getLog(Audit.class);

    /**
     * 开始计时，关闭时记录耗时
     * @param name 处理名称
     */
    public static Auditable audit(String name) {
        long begin = System.currentTimeMillis();
        return () -> {
            long cost = System.currentTimeMillis() - begin;
            logger.info("{} cost {} ms", name, cost);
            Monitor.add(name, cost);
        };
    }
}

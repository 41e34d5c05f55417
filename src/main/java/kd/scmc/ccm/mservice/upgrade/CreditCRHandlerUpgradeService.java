/*
 * Seeds the credit check-result handler setting into t_ccm_globalconfig during an upgrade. The
 * upgrade hook starts doUpdateCreditCRHandler on a background thread and reports success at once.
 * That method does nothing if the scm table already holds the key. Otherwise it copies the newest
 * value from the ap database's t_ap_stdconfig. When that table gives no row, it uses the value
 * from ccmconfig.properties on the classpath instead. The chosen value is inserted in one
 * transaction, and query or insert failures are written into the shared UpgradeResult and logged.
 */
package kd.scmc.ccm.mservice.upgrade;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.scmc.ccm.common.util.DbUtil;

public class CreditCRHandlerUpgradeService implements IUpgradeService {
    public static Log logger = LogFactory.getLog(CreditCRHandlerUpgradeService.class);

    /**
     * Key stored in fkey of the new t_ccm_globalconfig row and looked up in ccmconfig.properties;
     * it matches the literal used in both SQL filters below.
     */
    private static final String CHECKRESULTHANDLER = "CheckResultHandler";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // executeOnce is keyed by the class name. The result is set to success and returned
        // without waiting, so the task's later writes to the same object happen after this return.
        ThreadPools.executeOnce(this.getClass().getName(),()-> this.doUpdateCreditCRHandler(result));
        result.setSuccess(true);
        return result;
    }

    /**
     * Returns early with success when the scm table already holds the key, so a rerun inserts
     * nothing more.
     */
    public UpgradeResult doUpdateCreditCRHandler(UpgradeResult result) {
        DBRoute scm_DBRoute = new DBRoute("scm");
        DataSet rows = DbUtil.queryDataSet(this.getClass().getName(), scm_DBRoute,
                "select  fid num  from   t_ccm_globalconfig  where  fkey='CheckResultHandler'",
                null);

        try {
            if (!rows.isEmpty()) {
                result.setSuccess(true);
                result.setLog("data have upgrade success");
                return result;
            }
        } finally {
            if (rows != null) {
                rows.close();
            }
        }

        // Descending fid order puts the newest finance setting first, and only that first row is
        // used.
        String querySQL = "select fvalue  from  t_ap_stdconfig  where fkey='CheckResultHandler' order by fid desc";
        try {
            //向前兼容，当客户未安装财务云，查询财务会崩
            DBRoute fi_DBRoute = new DBRoute("ap");
            try {
                DataSet ds = DbUtil.queryDataSet(this.getClass().getName(), fi_DBRoute, querySQL,
                        null);
                try {
                    List<Object[]> paramList = new ArrayList<>();
                    // A fresh id is generated for every row read, but rows after the first are
                    // skipped before being added, so at most one parameter array is kept.
                    for(Row row:ds){
                 
                            Object[] obj = new Object[]{DBServiceHelper.genLongIds("t_ccm_globalconfig", 1)[0],
                                                    CHECKRESULTHANDLER, row.getString("fvalue")};
                        
                       // 只取第一条配置
                       if(paramList.size()>=1) {
                           continue;
                       }
                       paramList.add(obj);
                    }
                    //财务配置表中无数据时，取ccmconfig.properties中的配置信息
                    if(paramList.size()<=0){
                        //加载资源properties文件配置
                        String resourcesValue = getResourcesConfig();
                        // A missing file, a load failure, or an absent or blank key leaves the
                        // list empty; then nothing is inserted, yet the method still reports
                        // success.
                        if(StringUtils.isNotBlank(resourcesValue)){
                            Object[] obj = new Object[]{DBServiceHelper.genLongIds("t_ccm_globalconfig", 1)[0],
                                    CHECKRESULTHANDLER, resourcesValue};
                            paramList.add(obj);
                        }

                    }

                    // An insert failure marks the transaction for rollback and returns a failed
                    // result carrying the exception message.
                    try (TXHandle h = TX.required(this.getClass().getName())) {
                        try {
                            if (paramList.size() > 0) {
                                String insertSQL = "insert into t_ccm_globalconfig(fid,fkey,fvalue) values(?,?,?)";
                                executeSqlBatch(scm_DBRoute, insertSQL, paramList);
                            }
                        } catch (Throwable e) {
                            h.markRollback();
                            result.setSuccess(false);
                            String err = "database execution failed,errorInfo" + e.getMessage();
                            result.setErrorInfo(err);
                            result.setLog("database execution failed,errorMsgInfo" + e.getMessage());
                            logger.info(err);
                            return result;
                        }
                    }
                    logger.info("upgrade data size:{}", paramList.size());
                } finally {
                    if (ds != null) {
                        ds.close();
                    }
                }
            } catch (Throwable e) {
                // Reached when the ap query or the row loop throws; a failed result is returned
                // and no insert is attempted.
                result.setSuccess(false);
                String err = "query data field failed,errorMsgInfo：" + e.getMessage();
                result.setErrorInfo(err);
                result.setLog(err);
                logger.info(err);
                return result;
            }

        } catch (Exception exp) {
            // Only exceptions raised outside the inner handler, such as while building the ap
            // route, land here; they are logged and the method goes on to report success.
            logger.info("new data scheme is not exist" + exp);

        }
        result.setLog("data update successful.");
        logger.info("data update successful.");
        return result;
    }

    private void executeSqlBatch(DBRoute dbRoute, String sql, List<Object[]> paramList) {
        DbUtil.executeBatch(dbRoute, sql, paramList);
    }

    //获取ccmconfig.properties文件中的配置项
    private String getResourcesConfig() {
        // All file entries are copied into the map, but only the CheckResultHandler value is
        // returned. The result is null when the key or file is absent or loading fails.
        Map<String, String> configMap = new HashMap<String, String>(16);
        InputStream resourceAsStream = null;
        try {
            Properties properties = new Properties();
            resourceAsStream = CreditCRHandlerUpgradeService.class.getClassLoader()
                    .getResourceAsStream("ccmconfig.properties");
            if (null != resourceAsStream){properties.load(resourceAsStream);
            }
            Set<Map.Entry<Object, Object>> entrySet = properties.entrySet();
            for (Map.Entry<Object, Object> entry : entrySet) {
                configMap.put((String)entry.getKey(), (String)entry.getValue());
            }
        } catch (Exception e) {
            logger.error(e);
        } finally {
            try {
                if(resourceAsStream!=null) {
                    resourceAsStream.close();
                }
            } catch (IOException e) {
                logger.error(e);
            }
        }
        return configMap.get(CHECKRESULTHANDLER);
    }

}

package kd.pmgt.pmbs.business.helper.dataupgrade;

import kd.pmgt.pmbs.common.enums.dataupgrade.UpgradeTypeEnum;

/**
 * 数据升级结果导出: the rows of an upgrade report, one per outcome.
 */
public class ExcelUtil {

    private ExcelUtil() {
    }

    /**
     * One row of an upgrade report: the bill type and number it is about, the outcome (the name of
     * an UpgradeTypeEnum) and the message.
     */
    public static class ExcelVo {

        // 单据类型
        private String billType;
        // 单据编号
        private String billNo;
        // 结果类型
        private String type;
        // 信息
        private String message;

        public String getBillType() {
            return billType;
        }

        public void setBillType(String billType) {
            this.billType = billType;
        }

        public String getBillNo() {
            return billNo;
        }

        public void setBillNo(String billNo) {
            this.billNo = billNo;
        }

        public String getType() {
            return type;
        }

        public void setType(UpgradeTypeEnum type) {
            this.type = type.getName();
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
}

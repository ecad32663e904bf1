/*
 * Static helpers for project contract forms and services. They fill and show payment plan, income
 * plan and listing entries on bill forms. They build filters that limit contract pick lists by
 * contract status and pay direction, and check the current user's project permissions for
 * contracts shared across projects. They also total amounts from approved payment, income,
 * settlement, cost split and invoice bills. Most methods load records through
 * BusinessDataServiceHelper or QueryServiceHelper, then either write into the IDataModel or
 * IFormView passed in or return arrays and sums. Contract status id sets are cached in one static
 * map shared by every caller and filled on first use. updateContractListData and
 * updateContractInvoiceAmount write changes back to storage.
 */
package kd.pmgt.pmbs.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.utils.ContractTypeUtils;
import kd.pmgt.pmbs.common.enums.CompletionStatusEnum;
import kd.pmgt.pmbs.common.enums.ContractPayItemSourceEnum;
import kd.pmgt.pmbs.common.enums.ContractPayTypeEnum;
import kd.pmgt.pmbs.common.enums.ContractStatusEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.InvoiceStatusEnum;
import kd.pmgt.pmbs.common.enums.NodeSettingSourceEnum;
import kd.pmgt.pmbs.common.enums.OutInvoiceStatusEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.PayPlanSourceEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.TaskCompleteStateEnum;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;

/**
 * Every member is static, and the only mutable shared state is contStatusMap, so callers need no
 * instance and no setup call.
 */
public class ContractHelper {
	private static final Log logger = LogFactory.getLog(ContractHelper.class);
	private static final String PAYDIRECTION = "paydirection"; // 付款方向
	/**
	 * Keys of contStatusMap and the argument of getContStatusIds; ONE, TWO and FOUR each select a
	 * set of contract status numbers to exclude.
	 */
	private static final int FILTERSTATUS_ONE = 1;
	private static final int FILTERSTATUS_TWO = 2;
	private static final int FILTERSTATUS_THREE = 3;
	private static final int FILTERSTATUS_FOUR = 4;
	/**
	 * Filled lazily by getContStatusIds and never cleared in this class, so status ids loaded once
	 * are reused for the life of the class.
	 */
	private static Map<Integer, Set<Object>> contStatusMap = new HashMap<>(3);
	/**
	 * Key under which the invoice seller control value is looked up among the app's custom
	 * parameters in getInvoiceSellerParam.
	 */
	private static final String InvoiceSellerParam = "invoicesellerparam";// 参数key

	/**
	 * Rebuilds the card entry with one row per listing config of the contract's type. If the
	 * contract has no list configs it returns with the entry empty and no row selected. Compute
	 * rule codes "00", "01" and "02" map to "(+)", "(-)" and "(0)"; any other code leaves cmptype
	 * unset on that row.
	 */
	public static void initListCardEntry(IFormView view, String cardEntryKey, DynamicObject contract) {
		IDataModel model = view.getModel();
		// Clearing comes before the config lookup, so a contract whose type has no listing still
		// ends with an empty entry instead of rows from a previous contract.
		model.deleteEntryData(cardEntryKey);
		DynamicObjectCollection listConfigs = getListConfigsByContract(contract);
		if (listConfigs == null) {
			return;
		}
		for (DynamicObject listConfig : listConfigs) {
			String tabName = listConfig.getString("tabname");
			String cmpRule = listConfig.getString("computerule");// +0-
			// Each config gets its own new row, and the returned index addresses the setValue
			// calls for that row.
			int rowIndex = model.createNewEntryRow(cardEntryKey);
			model.setValue("modelname", tabName, rowIndex);
			model.setValue("listmodelid", listConfig.getPkValue(), rowIndex);
			if (StringUtils.equals("00", cmpRule)) {
				model.setValue("cmptype", "(+)", rowIndex);
			} else if (StringUtils.equals("01", cmpRule)) {
				model.setValue("cmptype", "(-)", rowIndex);
			} else if (StringUtils.equals("02", cmpRule)) {
				model.setValue("cmptype", "(0)", rowIndex);
			}
		}
		// Reached only when listConfigs is not null; selects the first row so the first listing
		// tab is active.
		CardEntry cardEntry = (CardEntry) view.getControl(cardEntryKey);
		cardEntry.selectRows(0);

	}

	/**
	 * Returns null when the contract is null, has no contract type, or its type's isonlist flag is
	 * false; otherwise the type's list configs from ContractTypeUtils.
	 */
	public static DynamicObjectCollection getListConfigsByContract(DynamicObject contract) {
		if (contract == null) {
			return null;
		}
		DynamicObject contType = contract.getDynamicObject("contracttype");
		if (contType == null) {
			return null;
		}
		// Reloads the full pmct_conttype record by pk so isonlist and the config data are read
		// from the stored type rather than the reference held on the contract.
		contType = BusinessDataServiceHelper.loadSingle(contType.getPkValue(), "pmct_conttype");
		boolean isOnList = contType.getBoolean("isonlist");
		if (!isOnList) {
			return null;
		}
		return ContractTypeUtils.getListConfigs(contType);
	}

	/**
	 * Shows or hides the payment plan panel. On pmct_outclaimbill the form's isneedsettle field
	 * decides whether settlement applies; on any other form it is treated as true. The panel is
	 * shown only when the stored pmct_outcontract has at least one outcontpayplanentry row. The
	 * entry named by payPlanKey is cleared only when the contract is null.
	 */
	public static void showPayPlanEntry(IFormView view, DynamicObject contract, String panelKey, String payPlanKey) {
		if (contract == null) {
			view.getModel().deleteEntryData(payPlanKey);
			view.setVisible(false, panelKey);
			return;
		}
		String formId = view.getFormShowParameter().getFormId();
		boolean isNeedSettle;
		if (StringUtils.equals("pmct_outclaimbill", formId)) {
			// The cast unboxes, so on this form isneedsettle must hold a value.
			isNeedSettle = (Boolean) view.getModel().getValue("isneedsettle");
		}else {
			isNeedSettle = true;
		}
		// (根据主表是否结算字段 进行显示隐藏)
		if (!isNeedSettle) {
			view.setVisible(false, panelKey);
		} else {
			// Loads the full contract by pk, because the reference passed in may not carry the
			// plan entry rows.
			contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
			DynamicObjectCollection outContPayplanEntry = contract.getDynamicObjectCollection("outcontpayplanentry");// 获取付款计划
			if ((outContPayplanEntry == null) || (outContPayplanEntry.isEmpty())) {
				view.setVisible(false, panelKey);
			} else {
				view.setVisible(true, panelKey);
			}
		}
	}

	/**
	 * Income counterpart of showPayPlanEntry: pmct_inclaimbill reads isneedsettle, and visibility
	 * depends on incontpayplanentry rows of the stored pmct_incontract.
	 */
	public static void showIncomePlanEntry(IFormView view, DynamicObject contract, String panelKey,
			String incomePlanKey) {
		if (contract == null) {
			view.getModel().deleteEntryData(incomePlanKey);
			view.setVisible(false, panelKey);
			return;
		}
		String formId = view.getFormShowParameter().getFormId();
		boolean isNeedSettle;
		if (StringUtils.equals("pmct_inclaimbill", formId)) {
			// Unboxed like the payment version, so isneedsettle must hold a value on
			// pmct_inclaimbill.
			isNeedSettle = (Boolean) view.getModel().getValue("isneedsettle");
		}else{
			isNeedSettle = true;
		}
		// (根据主表是否结算字段 进行显示隐藏)
		if (!isNeedSettle) {
			view.setVisible(false, panelKey);
		} else {
			contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_incontract");
			DynamicObjectCollection inContPayplanEntry = contract.getDynamicObjectCollection("incontpayplanentry");// 获取收款计划
			if ((inContPayplanEntry == null) || (inContPayplanEntry.isEmpty())) {
				view.setVisible(false, panelKey);
			} else {
				view.setVisible(true, panelKey);
			}
		}
	}

	/**
	 * Rebuilds claimpayplanentry from the contract's manually kept payment items returned by
	 * getManualPayItemByContract. When the contract is null, isneedsettle is false, or there are
	 * no such items, the entry is cleared and the control named by payPlanKey is hidden. The entry
	 * key itself is fixed, and payPlanKey only names what is shown or hidden.
	 */
	public static void loadPayPlanEntry(IFormView view, DynamicObject contract, String payPlanKey) {
		if (contract == null) {
			view.getModel().deleteEntryData("claimpayplanentry");// 先删掉变更付款计划分录的数据
			view.setVisible(false, payPlanKey);
			return;
		}
		// Read on every form that calls this; the value is unboxed, so the field must exist and
		// hold a value.
		Boolean isNeedSettle = ((Boolean)view.getModel().getValue("isneedsettle"));
		if (!isNeedSettle) {
			view.getModel().deleteEntryData("claimpayplanentry");// 先删掉变更付款计划分录的数据
			view.setVisible(false, payPlanKey);// 隐藏付款计划分录
			return;
		}
		DynamicObject[] payItems = getManualPayItemByContract(contract.getPkValue());
		// load returns an array, so the empty case is tested by length, not by null.
		if (payItems.length <= 0) {
			view.getModel().deleteEntryData("claimpayplanentry");// 先删掉变更付款计划分录的数据
			view.setVisible(false, payPlanKey);// 隐藏付款计划分录
			return;
		}
		view.setVisible(true, payPlanKey);
		DynamicObjectCollection changePayPlanEntryEntity = (view.getModel()).getEntryEntity("claimpayplanentry");
		// The order is: clear the model's collection, add new objects of the entry's own type,
		// push them with updateEntryCache, then refresh the view. Skipping the cache update would
		// leave the model's entry cache out of step with the rows added here.
		changePayPlanEntryEntity.clear();// 先清空之前数据
		DynamicObjectType entryDt = changePayPlanEntryEntity.getDynamicObjectType();
		for (DynamicObject payItem : payItems) {
			DynamicObject changePayPlanObj = new DynamicObject(entryDt);
			changePayPlanObj.set("supplier", payItem.get("supplier"));// 供应商
			changePayPlanObj.set("paytype", payItem.getString("paytype"));// 付款类型
			changePayPlanObj.set("payfeq", payItem.getString("payfeq"));// 支付频率
			changePayPlanObj.set("payway", payItem.getDynamicObject("payway"));// 支付方式
			changePayPlanObj.set("paypercent", payItem.getBigDecimal("paypercent"));// 支付百分比
			changePayPlanObj.set("payamountoftax", payItem.getBigDecimal("payamount"));// 含税支付金额
			changePayPlanObj.set("planpaytime", payItem.getDate("planpaytime"));// 计划支付时间
			changePayPlanObj.set("remarks", payItem.getString("remarks"));// 备注
			changePayPlanObj.set("conplanitemid", payItem.getString("id"));// 合同付款计划id
			changePayPlanObj.set("payplansourceid", payItem.getString("payplanentryid"));// 付款计划来源id
			// A node reference is reloaded as a pmbs task to read its completionstatus; without a
			// node, taskcompletestate is left unset on the row.
			DynamicObject nodeSetting = payItem.getDynamicObject("nodesetting");
			changePayPlanObj.set("nodesetting", nodeSetting);// 节点
			if(null!=nodeSetting){
				nodeSetting =BusinessDataServiceHelper.loadSingle(nodeSetting.getPkValue(), NodeSettingSourceEnum.PMBS_TASK.getValue());
				String completionStatus = nodeSetting.getString("completionstatus");
				String  status = "";
				// On-time and overdue completion both count as complete; any other status,
				// including blank, gives incomplete.
				if(CompletionStatusEnum.ONTIMECOMPLETE.getValue().equals(completionStatus)||CompletionStatusEnum.OVERDUECOMPLETE.getValue().equals(completionStatus)){
					status = TaskCompleteStateEnum.COMPLETE.getValue();
				}else{
					status = TaskCompleteStateEnum.INCOMPLETE.getValue();
				}
				changePayPlanObj.set("taskcompletestate",status);
			}
			changePayPlanObj.set("nodesettingsource", payItem.getString("nodesettingsource"));// 节点来源
			changePayPlanObj.set("ctrlstrategy", payItem.getString("ctrlstrategy"));// 管控策略
			changePayPlanObj.set("conplanitemid", payItem.getPkValue().toString());// 合同付款项目
			//名称是多语字段
			String payItemName = payItem.getLocaleString("name").getLocaleValue();
			if(StringUtils.isBlank(payItemName)){
				payItemName = payItem.getString("name");
			}
			changePayPlanObj.set("payitemname", payItemName);
			changePayPlanEntryEntity.add(changePayPlanObj);
		}
		view.getModel().updateEntryCache(changePayPlanEntryEntity);
		// The contract is reloaded with the pmct_outcontract metadata only to read ismulticontract
		// below.
		contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_outcontract"));// 查询合同
		view.updateView("claimpayplanentry");
		// 操作供应商，防止乱数据
		boolean isMultiContract = contract.getBoolean("ismulticontract");
		// For a single-supplier contract, the supplier column is disabled once rows exist, so rows
		// keep the supplier taken from the items; for multi-supplier contracts the enable state is
		// left as it was.
		if (!isMultiContract) {
			// 单个供应商的情况下 锁定供应商字段
			changePayPlanEntryEntity = (view.getModel()).getEntryEntity("claimpayplanentry");
			if ((changePayPlanEntryEntity != null) && (changePayPlanEntryEntity.size() > 0)) {
				view.setEnable(false, new String[]{"supplier"});
			}
		}
	}

	/**
	 * Income counterpart of loadPayPlanEntry, filling claimincomeplanentry from
	 * getManualIncomeItemByContract under the same three hide-and-clear conditions. Collect fields
	 * are renamed to income fields on the way in, and no supplier or customer column is locked.
	 */
	public static void loadIncomePlanEntry(IFormView view, DynamicObject contract, String payPlanKey) {
		if (contract == null) {
			view.getModel().deleteEntryData("claimincomeplanentry");// 先删掉收款计划分录的数据
			view.setVisible(false, payPlanKey);
			return;
		}
		// Unboxed like the payment version, so isneedsettle must hold a value.
		Boolean isNeedSettle = ((Boolean)view.getModel().getValue("isneedsettle"));
		if (!isNeedSettle) {
			view.getModel().deleteEntryData("claimincomeplanentry");// 先删掉收款计划分录的数据
			view.setVisible(false, payPlanKey);// 隐藏收款计划分录
			return;
		}
		DynamicObject[] incomeItems = getManualIncomeItemByContract(contract.getPkValue());
		if (incomeItems.length <= 0) {
			view.getModel().deleteEntryData("claimincomeplanentry");// 先删掉收款计划分录的数据
			view.setVisible(false, payPlanKey);// 隐藏收款计划分录
			return;
		}
		view.setVisible(true, payPlanKey);
		DynamicObjectCollection changeIncomePlanEntryEntity = (view.getModel()).getEntryEntity("claimincomeplanentry");
		// Same clear, add, update cache, refresh order as in loadPayPlanEntry.
		changeIncomePlanEntryEntity.clear();// 先清空之前数据
		DynamicObjectType entryDt = changeIncomePlanEntryEntity.getDynamicObjectType();
		for (DynamicObject incomeItem : incomeItems) {
			DynamicObject incomePlanObj = new DynamicObject(entryDt);
			incomePlanObj.set("customer", incomeItem.getDynamicObject("customer"));// 客户
			incomePlanObj.set("incometype", incomeItem.getString("collecttype"));// 收款类型
			incomePlanObj.set("incomefeq", incomeItem.getString("collectfeq"));// 收款频率
			incomePlanObj.set("incomeway", incomeItem.getDynamicObject("collectway"));// 收款方式
			incomePlanObj.set("incomepercent", incomeItem.getBigDecimal("collectpercent"));// 收款百分比
			incomePlanObj.set("incomeamountoftax", incomeItem.getBigDecimal("collectamount"));// 含税收款金额
			incomePlanObj.set("planincometime", incomeItem.getDate("plancollecttime"));// 计划收款时间
			incomePlanObj.set("remarks", incomeItem.getString("remarks"));// 备注
			// sourcebill is read as a long and stored in its string form as the plan source id.
			incomePlanObj.set("incomeplansourceid", String.valueOf(incomeItem.getLong("sourcebill")));//收款计划来源id
			incomePlanObj.set("conplanitemid", String.valueOf(incomeItem.getPkValue()));//合同收款计划id
			DynamicObject nodeSetting = incomeItem.getDynamicObject("nodesetting");
			incomePlanObj.set("nodesetting", nodeSetting);// 节点
			//赋值节点状态
			if(null!=nodeSetting){
				nodeSetting =BusinessDataServiceHelper.loadSingle(nodeSetting.getPkValue(), NodeSettingSourceEnum.PMBS_TASK.getValue());
				String completionStatus = nodeSetting.getString("completionstatus");
				String  status = "";
				// Same rule as the payment plan: on-time or overdue completion is complete,
				// anything else is incomplete.
				if(CompletionStatusEnum.ONTIMECOMPLETE.getValue().equals(completionStatus)||CompletionStatusEnum.OVERDUECOMPLETE.getValue().equals(completionStatus)){
					status = TaskCompleteStateEnum.COMPLETE.getValue();
				}else{
					status = TaskCompleteStateEnum.INCOMPLETE.getValue();
				}
				incomePlanObj.set("taskcompletestate",status);
			}
			incomePlanObj.set("nodesettingsource", incomeItem.getString("nodesettingsource"));// 节点来源
			incomePlanObj.set("ctrlstrategy", incomeItem.getString("ctrlstrategy"));// 管控策略
			// Unlike the payment plan, the name is taken as a plain string with no locale lookup.
			incomePlanObj.set("incomeitemname", incomeItem.getString("name"));// 合同收款项目名
			changeIncomePlanEntryEntity.add(incomePlanObj);
		}
		view.getModel().updateEntryCache(changeIncomePlanEntryEntity);
		view.updateView("claimincomeplanentry");
	}

	public static boolean isOutContract(IDataModel model) {
		// True only when the model's paydirection equals the OUT value; any other direction,
		// including IN, gives false.
		String payDirection = model.getDataEntity().getString("paydirection");
		return StringUtils.equals(payDirection, PayDirectionEnum.OUT.getValue());
	}

	/**
	 * Loads the contract's collect items that were not generated automatically and whose source
	 * bill type is not PERFORM, with only the fields that loadIncomePlanEntry copies.
	 */
	public static DynamicObject[] getManualIncomeItemByContract(Object contractId) {
		QFilter contractFilter = new QFilter("contract", QCP.equals, contractId);
		QFilter autogenFilter = new QFilter("autogenerated", QCP.equals, DefaultEnum.NO.getValue());
		QFilter sourceBillTypeFilter = new QFilter("sourcebilltype", QCP.not_equals,
				PayPlanSourceEnum.PERFORM.getValue());
		String selectProperties = String.join(",", "customer", "collecttype", "collectfeq", "collectway",
				"collectpercent", "collectamount", "plancollecttime", "remarks", "sourcebill", "nodesetting",
				"ctrlstrategy", "nodesettingsource", "name");
		return BusinessDataServiceHelper.load("pmbs_contractcollectitem", selectProperties,
				new QFilter[] { contractFilter, autogenFilter, sourceBillTypeFilter });
	}

	/**
	 * Loads the contract's pay items that were not generated automatically and whose source is the
	 * payment plan, with only the fields that loadPayPlanEntry copies; this selects on source
	 * equality, whereas the income version excludes a source bill type.
	 */
	public static DynamicObject[] getManualPayItemByContract(Object contractId) {
		QFilter contractFilter = new QFilter("contract", QCP.equals, contractId);
		QFilter autogenFilter = new QFilter("autogenerated", QCP.equals, DefaultEnum.NO.getValue()); // 非自动同步
		QFilter sourceFilter = new QFilter("source", QCP.equals, ContractPayItemSourceEnum.PAYPLAN.getValue()); // 来源为付款计划
		String selectProperties = String.join(",", "supplier", "paytype", "payfeq", "payway", "paypercent", "payamount",
				"planpaytime", "remarks", "payplanentryid", "nodesetting", "ctrlstrategy", "nodesettingsource", "name");
		return BusinessDataServiceHelper.load("pmbs_contractpayitem", selectProperties,
				new QFilter[] { contractFilter, autogenFilter, sourceFilter });
	}

	/**
	 * Does nothing without a contract or listing configs. Otherwise it selects the first card row
	 * and hides kapianentry when there is exactly one config, since there is nothing to switch
	 * between; with two or more configs the card entry is shown.
	 */
	public static void showContractList(IFormView view) {
		DynamicObject contract = (DynamicObject) view.getModel().getValue("contract");
		if (contract == null) {
			return;
		}
		DynamicObjectCollection listConfigs = getListConfigsByContract(contract);
		if ((listConfigs == null) || (listConfigs.isEmpty())) {
			return;
		}
		CardEntry cardEntry = (CardEntry) view.getControl("kapianentry");
		cardEntry.selectRows(0, true);
		if (listConfigs.size() == 1) {
			view.setVisible(false, new String[]{"kapianentry"});
		} else {
			view.setVisible(true, new String[]{"kapianentry"});
		}
	}

	public static DynamicObject[] getContractByMultiPartSettle(Long proPk, Long orgPk) {
		// Returns approved contract templates in running status whose project share scope contains
		// proPk. The org share scope is used only when proPk is null, so a project wins when both
		// are given. Returns null when both are null. Only billno and billname are loaded.
		logger.info("getContractByMultiPartSettle params value, orgPk: {}, proPk: {}", orgPk, proPk);
		if ((orgPk == null) && (proPk == null)) {
			return null;
		}
		QFilter statusFilter = (new QFilter("billstatus", QCP.equals, StatusEnum.CHECKED.getValue()))
				.and("contractstatus.number", QCP.equals, ContractStatusEnum.RUNNING.getValue());
		if (proPk != null) {
			QFilter proFilter = new QFilter("contproscope.multisettlepro", QCP.equals, proPk);
			proFilter.and(statusFilter);
			return BusinessDataServiceHelper.load("pmct_contracttpl", "billno,billname",
					new QFilter[] { proFilter });
		}
		QFilter orgFilter = new QFilter("contorgscope.multisettleorg", QCP.equals, orgPk);
		orgFilter.and(statusFilter);
		return BusinessDataServiceHelper.load("pmct_contracttpl", "billno,billname",
				new QFilter[] { orgFilter });
	}

	public static DynamicObject[] getContractByMultiPartSettle(List<Long> proPks, List<Long> orgPks) {
		// List form of the method above: a non-empty project list wins and matches any listed
		// project. The org list is used only when the project list is null or empty. Returns null
		// when both lists are null or empty.
		logger.info("getContractByMultiPartSettle params value, orgPks: {}, proPks: {}", orgPks, proPks);
		if (CollectionUtils.isEmpty(orgPks) && CollectionUtils.isEmpty(proPks)) {
			return null;
		}
		QFilter statusFilter = (new QFilter("billstatus", QCP.equals, StatusEnum.CHECKED.getValue()))
				.and("contractstatus.number", QCP.equals, ContractStatusEnum.RUNNING.getValue());
		if ((proPks != null) && (!proPks.isEmpty())) {
			QFilter proFilter = new QFilter("contproscope.multisettlepro", QCP.in, proPks);
			proFilter.and(statusFilter);
			return BusinessDataServiceHelper.load("pmct_contracttpl", "billno,billname",
					new QFilter[] { proFilter });
		}
		QFilter orgFilter = new QFilter("contorgscope.multisettleorg", QCP.in, orgPks);
		orgFilter.and(statusFilter);
		return BusinessDataServiceHelper.load("pmct_contracttpl", "billno,billname",
				new QFilter[] { orgFilter });
	}

	/**
	 * 查找多分量结算主合同.
	 * @param proPks
	 * @return
	 */
	public static DynamicObject[] getMultiPartSettleContracts(List<Long> proPks) {
		// Returns unchecked or checked contract templates sharing any of the given projects, with
		// no contract status condition, or null for a null or empty list.
		logger.info("getMultiPartSettleContracts params value, proPks: {}", proPks);
		if ((proPks != null) && (!proPks.isEmpty())) {
			Set<String> billStatusSet = new HashSet<>(4);
			billStatusSet.add(StatusEnum.UNCHECKED.getValue());
			billStatusSet.add(StatusEnum.CHECKED.getValue());
			QFilter statusFilter = new QFilter("billstatus", QCP.in, billStatusSet);
			QFilter proFilter = new QFilter("contproscope.multisettlepro", QCP.in, proPks);
			statusFilter.and(proFilter);
			return BusinessDataServiceHelper.load("pmct_contracttpl", "billno,billname",
					new QFilter[] { statusFilter });
		}
		return null;
	}

	/**
	 * 获取缓存的合同状态id
	 * @param filterStatusType ONE：排除草稿、审核中、审核通过、合同关闭
	 *                         TWO、FOUR：排除草稿、审核中、审核通过
	 */
	private static Set<Object> getContStatusIds(int filterStatusType) {
		// Looks up the cache first. On a miss it loads the ids of pmct_contractstatus records
		// whose number is not in the excluded set and stores them under the type. ONE excludes
		// draft, in audit, approved and closed, so its set holds ids such as the running status.
		// TWO and FOUR exclude the same three numbers but are cached under separate keys. Any
		// other type, such as THREE, returns null and caches nothing.
		Set<Object> contStatusIdSet = contStatusMap.get(filterStatusType);
		Set<String> contStatusNumSet = null;
		if (contStatusIdSet == null) {
			if (filterStatusType == FILTERSTATUS_ONE) {
				// 获取合同状态不等于草稿、审核中、审核通过、合同关闭的合同状态id
				contStatusIdSet = new HashSet<>(4);
				contStatusNumSet = new HashSet<>(4);
				contStatusNumSet.add(ContractStatusEnum.INDRAFT.getValue());
				contStatusNumSet.add(ContractStatusEnum.INAUDIT.getValue());
				contStatusNumSet.add(ContractStatusEnum.APPROVED.getValue());
				contStatusNumSet.add(ContractStatusEnum.CLOSED.getValue());
				QFilter contStatusFilter = new QFilter("number", QCP.not_in, contStatusNumSet);
				DynamicObject[] contStatusObjs = BusinessDataServiceHelper.load("pmct_contractstatus", "id",new QFilter[]{contStatusFilter});
				for (DynamicObject contStatusObj : contStatusObjs) {
					contStatusIdSet.add(contStatusObj.getPkValue());
				}
				// Stored only after the set is filled, so later calls for this type skip the
				// query.
				contStatusMap.put(FILTERSTATUS_ONE,contStatusIdSet);	
			} else if (filterStatusType == FILTERSTATUS_TWO) {
				contStatusIdSet = new HashSet<>(3);
				contStatusNumSet = new HashSet<>(3);
				contStatusNumSet.add(ContractStatusEnum.INDRAFT.getValue());
				contStatusNumSet.add(ContractStatusEnum.INAUDIT.getValue());
				contStatusNumSet.add(ContractStatusEnum.APPROVED.getValue());
				QFilter contStatusFilter = new QFilter("number", QCP.not_in, contStatusNumSet);

				DynamicObject[] contStatusObjs = BusinessDataServiceHelper.load("pmct_contractstatus","id",new QFilter[]{contStatusFilter});
				for (DynamicObject contStatusObj : contStatusObjs) {
					contStatusIdSet.add(contStatusObj.getPkValue());
				}
				contStatusMap.put(FILTERSTATUS_TWO, contStatusIdSet);
			}  else if (filterStatusType == FILTERSTATUS_FOUR) {
				contStatusIdSet = new HashSet<>(3);
				contStatusNumSet = new HashSet<>(3);
				contStatusNumSet.add(ContractStatusEnum.INDRAFT.getValue());
				contStatusNumSet.add(ContractStatusEnum.INAUDIT.getValue());
				contStatusNumSet.add(ContractStatusEnum.APPROVED.getValue());
				QFilter contStatusFilter = new QFilter("number", QCP.not_in, contStatusNumSet);

				DynamicObject[] contStatusObjs = BusinessDataServiceHelper.load("pmct_contractstatus", "id",new QFilter[]{contStatusFilter});
				for (DynamicObject contStatusObj : contStatusObjs) {
					contStatusIdSet.add(contStatusObj.getPkValue());
				}
				contStatusMap.put(FILTERSTATUS_FOUR, contStatusIdSet);
			}
		}
		return contStatusIdSet;
	}

	/**
	 * Adds a contract status filter to the list's filters according to the form id. For IN or OUT
	 * direction, revision, clarification, claim, perform record, settle, final settle and
	 * add-agreement forms use type ONE, so closed contracts are hidden too. The apply, register,
	 * invoice and payment forms use type TWO. Both add a paydirection condition. The cost and
	 * kanban forms (type TWO) and pmct_contract (type FOUR) are matched only when the direction is
	 * neither IN nor OUT, and they get no direction condition. Unmatched forms add nothing.
	 */
	public static void getContractByStatus(String formid, ListShowParameter showParameter, String paydirection) {
		//合同状态为草稿、审核中、审核通过、合同关闭的合同不显示.
		if (StringUtils.equals(paydirection, PayDirectionEnum.IN.getValue())) {
			if (StringUtils.equals(formid, "pmct_incontractrevision") || StringUtils.equals(formid, "pmct_inclarificbill")
					|| StringUtils.equals(formid, "pmct_inclaimbill") || StringUtils.equals(formid, "pmct_inperformrecords")
					|| StringUtils.equals(formid, "pmct_incontract_settle") || StringUtils.equals(formid, "pmct_infinalsettle") || StringUtils.equals(formid, "pmct_inaddagreement")) {
				Set<Object> contStatusIdSet = getContStatusIds(FILTERSTATUS_ONE);
				// For example, a pmct_inclaimbill list shows only IN contracts whose status id is
				// in the type ONE set.
				QFilter contStatusFilter = new QFilter("contractstatus", QCP.in, contStatusIdSet);
				QFilter payDirectionFilter = new QFilter("paydirection", QCP.equals, paydirection);
				contStatusFilter.and(payDirectionFilter);
				// Appended to the filters the list already carries, so it narrows them rather than
				// replacing them.
				showParameter.getListFilterParameter().getQFilters().add(contStatusFilter);
			} else if (StringUtils.equals(formid, "pmct_incomeapply")
					|| StringUtils.equals(formid, "pmct_incomeregister")
					|| StringUtils.equals(formid, "pmct_outinvoice")) {
				Set<Object> contStatusIdSet = getContStatusIds(FILTERSTATUS_TWO);
				QFilter contStatusFilter = new QFilter("contractstatus", QCP.in, contStatusIdSet);
				QFilter payDirectionFilter = new QFilter("paydirection", QCP.equals, paydirection);
				contStatusFilter.and(payDirectionFilter);
				showParameter.getListFilterParameter().getQFilters().add(contStatusFilter);
			}
		} else if (StringUtils.equals(paydirection, PayDirectionEnum.OUT.getValue())) {
			if (StringUtils.equals(formid, "pmct_outcontractrevision")
					|| StringUtils.equals(formid, "pmct_outclarificbill")
					|| StringUtils.equals(formid, "pmct_outclaimbill")
					|| StringUtils.equals(formid, "pmct_outperformrecords")
					|| StringUtils.equals(formid, "pmct_outcontract_settle")|| StringUtils.equals(formid, "pmct_outfinalsettle")
					|| StringUtils.equals(formid, "pmct_outaddagreement") ) {
				Set<Object> contStatusIdSet = getContStatusIds(FILTERSTATUS_ONE);
				QFilter contStatusFilter = new QFilter("contractstatus", QCP.in, contStatusIdSet);
				QFilter payDirectionFilter = new QFilter("paydirection", QCP.equals, paydirection);
				contStatusFilter.and(payDirectionFilter);
				showParameter.getListFilterParameter().getQFilters().add(contStatusFilter);
			} else if (StringUtils.equals(formid, "pmct_paymentapply")
					|| StringUtils.equals(formid, "pmct_paymentregister")
					|| StringUtils.equals(formid, "pmct_ininvoice") || StringUtils.equals(formid, "pmct_applymentpay")) {
				Set<Object> contStatusIdSet = getContStatusIds(FILTERSTATUS_TWO);
				QFilter contStatusFilter = new QFilter("contractstatus", QCP.in, contStatusIdSet);
				QFilter payDirectionFilter = new QFilter("paydirection", QCP.equals, paydirection);
				contStatusFilter.and(payDirectionFilter);
				showParameter.getListFilterParameter().getQFilters().add(contStatusFilter);
			}
		} else if ((StringUtils.equals(formid, "pmco_contractcost")) || (StringUtils.equals(formid, "pmct_contractkanban"))) {
			Set<Object> contStatusIdSet = getContStatusIds(FILTERSTATUS_TWO);
			QFilter contStatusFilter = new QFilter("contractstatus", QCP.in, contStatusIdSet);
			showParameter.getListFilterParameter().getQFilters().add(contStatusFilter);
		} else if (StringUtils.equals(formid, "pmct_contract")) {
			// 获取合同状态不等于草稿、审核中、审核通过的合同状态id
			Set<Object> contStatusIdSet = getContStatusIds(FILTERSTATUS_FOUR);
			QFilter contStatusFilter = new QFilter("contractstatus", QCP.in, contStatusIdSet);
			showParameter.getListFilterParameter().getQFilters().add(contStatusFilter);
		}
	}

	/**
	 * FOR：动态表单返回QFilter
	 */
	public static QFilter getContractByStatus(String formId, String payDirection) {
		// Same form-to-filter mapping as the ListShowParameter version, but returns the filter
		// instead of adding it. The TWO groups for both directions also include
		// pmct_monthlyfundplan and pmct_fundplanning. Returns null when no form matches.
		if (StringUtils.equals(payDirection, PayDirectionEnum.IN.getValue())) {
			if (StringUtils.equals(formId, "pmct_incontractrevision")
					|| StringUtils.equals(formId, "pmct_inclarificbill")
					|| StringUtils.equals(formId, "pmct_inclaimbill")
					|| StringUtils.equals(formId, "pmct_inperformrecords")
					|| StringUtils.equals(formId, "pmct_incontract_settle")||StringUtils.equals(formId, "pmct_infinalsettle")
					|| StringUtils.equals(formId, "pmct_inaddagreement")) {
				Set<Object> contStatusIdSet = getContStatusIds(FILTERSTATUS_ONE);
				QFilter contStatusFilter = new QFilter("contractstatus", QCP.in, contStatusIdSet);
				QFilter payDirectionFilter = new QFilter("paydirection", QCP.equals, payDirection);
				contStatusFilter.and(payDirectionFilter);
				return contStatusFilter;
			} else if (StringUtils.equals(formId, "pmct_incomeapply")
					|| StringUtils.equals(formId, "pmct_incomeregister")
					|| StringUtils.equals(formId, "pmct_outinvoice") || StringUtils.equals(formId, "pmct_monthlyfundplan") || StringUtils.equals(formId, "pmct_fundplanning")) {
				Set<Object> contStatusIdSet = getContStatusIds(FILTERSTATUS_TWO);
				QFilter contStatusFilter = new QFilter("contractstatus", QCP.in, contStatusIdSet);
				QFilter payDirectionFilter = new QFilter("paydirection", QCP.equals, payDirection);
				contStatusFilter.and(payDirectionFilter);
				return contStatusFilter;
			}
		} else if (StringUtils.equals(payDirection, PayDirectionEnum.OUT.getValue())) {
			if (StringUtils.equals(formId, "pmct_outcontractrevision")
					|| StringUtils.equals(formId, "pmct_outclarificbill")
					|| StringUtils.equals(formId, "pmct_outclaimbill")
					|| StringUtils.equals(formId, "pmct_outperformrecords")
					|| StringUtils.equals(formId, "pmct_outcontract_settle")||StringUtils.equals(formId, "pmct_outfinalsettle")
					|| StringUtils.equals(formId, "pmct_outaddagreement") ) {
				Set<Object> contStatusIdSet = getContStatusIds(FILTERSTATUS_ONE);
				QFilter contStatusFilter = new QFilter("contractstatus", QCP.in, contStatusIdSet);
				QFilter payDirectionFilter = new QFilter("paydirection", QCP.equals, payDirection);
				contStatusFilter.and(payDirectionFilter);
				return contStatusFilter;
			} else if (StringUtils.equals(formId, "pmct_paymentapply")
					|| StringUtils.equals(formId, "pmct_paymentregister")
					|| StringUtils.equals(formId, "pmct_ininvoice") || StringUtils.equals(formId, "pmct_applymentpay") || StringUtils.equals(formId, "pmct_monthlyfundplan") || StringUtils.equals(formId, "pmct_fundplanning")) {
				Set<Object> contStatusIdSet = getContStatusIds(FILTERSTATUS_TWO);
				QFilter contStatusFilter = new QFilter("contractstatus", QCP.in, contStatusIdSet);
				QFilter payDirectionFilter = new QFilter("paydirection", QCP.equals, payDirection);
				contStatusFilter.and(payDirectionFilter);
				return contStatusFilter;
			}
		}else if((StringUtils.equals(formId, "pmco_contractcost"))||(StringUtils.equals(formId, "pmct_contractkanban"))){
			Set<Object> contStatusIdSet = getContStatusIds(FILTERSTATUS_TWO);
			QFilter contStatusFilter = new QFilter("contractstatus", QCP.in, contStatusIdSet);
			return contStatusFilter;
		}else if(StringUtils.equals(formId, "pmct_contract")){
			// 获取合同状态不等于草稿、审核中、审核通过的合同状态id
			Set<Object> contStatusIdSet = getContStatusIds(FILTERSTATUS_FOUR);
			QFilter contStatusFilter = new QFilter("contractstatus", QCP.in, contStatusIdSet);
			return contStatusFilter;
		}
		return null;
	}

	public static Set<Object> getSharePermPros(IFormView view, DynamicObject contract) {
		// 排除的项目状态
		String[] excludeStatusIds = new String[] { ProjectStatusEnum.FINANCIAL_CLOSE.getId() };
		// The permitted orgs come from the form's app id and entity id, so the result depends on
		// which form is asking.
		List<Long> orgList = ProjectPermissionHelper.getAllPermOrgs(
				String.valueOf(RequestContext.get().getCurrUserId()), view.getFormShowParameter().getAppId(),
				view.getEntityId(), "view");
		DynamicObject[] permProjects = ProjectPermissionHelper.getPermProjectByStatus(orgList, true, view.getEntityId(), "view", excludeStatusIds);
		// Stays null, not empty, when the user has no permitted projects; callers must handle
		// null.
		Set<Object> proIdSet = null;
		if ((permProjects != null) && (permProjects.length > 0)) {
			Set<Object> permProIdSet = Arrays.stream(permProjects).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
			DynamicObjectCollection contShareProScope = contract.getDynamicObjectCollection("contproscope");
			proIdSet = new HashSet<>(contShareProScope.size());
			// Keeps the contract's share-scope projects that are in the permitted set; every
			// contproscope row must reference a project.
			for (DynamicObject contShareProRow : contShareProScope) {
				DynamicObject multiSettlePro = contShareProRow.getDynamicObject("multisettlepro");
				if (permProIdSet.contains(multiSettlePro.getPkValue())) {
					proIdSet.add(multiSettlePro.getPkValue());
				}
			}
		}
		return proIdSet;
	}

	/**
	 * Returns true only when the project is among the projects the current user may view for this
	 * app and entity; a null project gives false.
	 */
	public static Boolean checkProPerm(String appId, String entityId, DynamicObject project) {
		if (project == null) {
			return false;
		}
		// 排除的项目状态
		String[] excludeStatusIds = new String[] { ProjectStatusEnum.FINANCIAL_CLOSE.getId() };
		List<Long> orgList = ProjectPermissionHelper.getAllPermOrgs(
				String.valueOf(RequestContext.get().getCurrUserId()), appId, entityId, "view");
		DynamicObject[] permProjects = ProjectPermissionHelper.getPermProjectByStatus(orgList, true, entityId, "view", excludeStatusIds); // 项目权限过滤
		if (permProjects != null && permProjects.length > 0) {
			Set<Object> permProIdSet = Arrays.stream(permProjects).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
			// The project pk is converted to Long through its string form before the lookup, so
			// the match relies on permitted project pks being Long values.
			if (permProIdSet.contains(Long.parseLong(String.valueOf(project.getPkValue())))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the given project when there is one. For a multipart settlement contract it returns
	 * the first share-scope project, in row order, that the user may view, or null when none is
	 * permitted. For any other contract it returns the contract's project field. entryContract
	 * must be non-null whenever project is null.
	 */
	public static DynamicObject getContractProject(String appId, String entityId, DynamicObject project,
			DynamicObject entryContract) {
		if (project != null) {
			return project;
		}
		if (entryContract.getBoolean("multipartsettlement")) {
			DynamicObjectCollection proScopes = entryContract.getDynamicObjectCollection("contproscope");
			if (proScopes.size() > 0) {
				// 排除的项目状态
				String[] excludeStatusIds = new String[] { ProjectStatusEnum.FINANCIAL_CLOSE.getId() };
				List<Long> orgList = ProjectPermissionHelper.getAllPermOrgs(
						String.valueOf(RequestContext.get().getCurrUserId()), appId, entityId, "view");
				DynamicObject[] permProjects = ProjectPermissionHelper.getPermProjectByStatus(orgList, true,
						entityId, "view", excludeStatusIds); // 项目权限过滤
				// A null permission result is treated as no permitted projects, so the loop then
				// finds nothing and null is returned.
				Set<Object> permProIdSet = Arrays.stream(permProjects == null ? new DynamicObject[0] : permProjects).map(DataEntityBase::getPkValue)
						.collect(Collectors.toSet());
				for (DynamicObject proScope : proScopes) {
					DynamicObject sharepro = proScope.getDynamicObject("multisettlepro");
					if (permProIdSet.contains(sharepro.getPkValue())) {
						return sharepro;
					}
				}
			}
			return null;
		}
		return entryContract.getDynamicObject("project");
	}

	/**
	 * @Description 是否允许编辑
	 **/
	public static Boolean getContractProjectEnable(DynamicObject project, DynamicObject entryContract) {
		// The project is editable only when none is set yet and the contract uses multipart
		// settlement, the same case in which getContractProject picks from the share scope.
		if (entryContract == null) {
			return false;
		}
		if ((project == null) && entryContract.getBoolean("multipartsettlement")) {
			return true;
		}
		return false;
	}

	/**
	 * 根据合同的分量结算项目得到项目过滤条件
	 * 
	 * @param contract
	 * @return
	 */
	public static QFilter getEntryProFilter(String appId, String entityId, DynamicObject contract) {
		// For multipart settlement contracts the set holds every share-scope project. For other
		// contracts it stays empty, and the filter is built from the empty set.
		Set<Object> proIdSet = new HashSet<>(16);
		if (contract.getBoolean("multipartsettlement")) {
			for (DynamicObject proEntry : contract.getDynamicObjectCollection("contproscope")) {
				DynamicObject sharePro = proEntry.getDynamicObject("multisettlepro");
				proIdSet.add(sharePro.getPkValue());
			}
		}
		return new QFilter("id", "in", proIdSet);
	}

	/**
	 * 获取项目投资完成额
	 * 
	 * @param projectId
	 * @return
	 */
	public static BigDecimal getFinishInvestmentAmt(Long projectId) {
		// 项目投资完成额=合同完工投资额(含税) + 成本拆分（单项目归集） + 成本拆分（多项目归集）
		BigDecimal finishInvestmentAmt = BigDecimal.ZERO;
		// The contract part of the completed investment sums, over OUT contracts of the project,
		// the largest of contract, settled, applied and realized tax-inclusive totals. For example
		// 100, 120, 90 and 80 contribute 120. Contracts must also have a status in the type ONE
		// set.
		QFilter qFilter = new QFilter("project", QCP.equals, projectId);
		qFilter.and("paydirection", QCP.equals, PayDirectionEnum.OUT.getValue()); // 对外合同
		Set<Object> contStatusIds = getContStatusIds(FILTERSTATUS_ONE);// 排除合同状态为草稿、审核中、审核通过、合同关闭的合同
		// If the type ONE set is empty or null, the status condition is dropped and every OUT
		// contract of the project counts.
		if (contStatusIds != null && contStatusIds.size() > 0) {
			qFilter.and("contractstatus", QCP.in, contStatusIds);
		}
		DynamicObject[] contracts = BusinessDataServiceHelper.load("pmct_outcontract",
				String.join(",", "billno", "totaloftaxamount", "totalsettleoftaxamount", "totalapplyoftaxamount",
						"totalrealoftaxamount"),
				new QFilter[] { qFilter });
		if (contracts.length > 0) {
			for (DynamicObject contract : contracts) {
				BigDecimal maxAmt = contract.getBigDecimal("totaloftaxamount");
				if (maxAmt.compareTo(contract.getBigDecimal("totalsettleoftaxamount")) < 0) {
					maxAmt = contract.getBigDecimal("totalsettleoftaxamount");
				}
				if (maxAmt.compareTo(contract.getBigDecimal("totalapplyoftaxamount")) < 0) {
					maxAmt = contract.getBigDecimal("totalapplyoftaxamount");
				}
				if (maxAmt.compareTo(contract.getBigDecimal("totalrealoftaxamount")) < 0) {
					maxAmt = contract.getBigDecimal("totalrealoftaxamount");
				}
				finishInvestmentAmt = finishInvestmentAmt.add(maxAmt);
			}
		}

		// 成本拆分（单项目归集）
		qFilter = new QFilter("project", QCP.equals, projectId);
		// Approved single-project cost splits add their whole totalcostamt.
		qFilter.and("billstatus", QCP.equals, StatusEnum.CHECKED.getValue());// 已审核
		DynamicObject[] proCostSplits = BusinessDataServiceHelper.load("pmco_procostsplit", "totalcostamt",
				new QFilter[] { qFilter });
		if (proCostSplits.length > 0) {
			for (DynamicObject proCostSplit : proCostSplits) {
				finishInvestmentAmt = finishInvestmentAmt.add(proCostSplit.getBigDecimal("totalcostamt"));
			}
		}
		// 单条成本拆分（多项目归集）
		qFilter = new QFilter("procostsplitentry.entryproject", QCP.equals, projectId);
		// Approved cost splits with the project on any entry row count next, but only the cost of
		// the rows for this project.
		qFilter.and("billstatus", QCP.equals, StatusEnum.CHECKED.getValue());// 已审核
		proCostSplits = BusinessDataServiceHelper.load("pmco_procostsplit",
				"procostsplitentry,procostsplitentry.entryproject,procostsplitentry.costamt", new QFilter[] { qFilter });
		if (proCostSplits.length > 0) {
			// 过滤拆分分录上面的项目
			List<DynamicObject> splits = new ArrayList<>(16);
			for (DynamicObject proCostSplit : proCostSplits) {
				DynamicObjectCollection entries = proCostSplit.getDynamicObjectCollection("procostsplitentry");
				// The loaded bills carry all their entry rows, so rows are filtered again in
				// memory. For example, a split with rows for this project (40) and another (60)
				// adds 40. projectId must be non-null, because it is unboxed here.
				List<DynamicObject> projectSplit = entries.stream()
						.filter(entry -> entry.getDynamicObject("entryproject") != null
								&& Long.parseLong(entry.getDynamicObject("entryproject").getPkValue().toString()) == projectId
										.longValue())
						.collect(Collectors.toList());
				if (projectSplit.size() > 0) {
					splits.addAll(projectSplit);
				}
			}
			if (splits.size() > 0) {
				for (DynamicObject proCostSplit : splits) {
					finishInvestmentAmt = finishInvestmentAmt.add(proCostSplit.getBigDecimal("costamt"));
				}
			}

		}
		return finishInvestmentAmt;
	}

	/**
	 * 查询付款申请单的本次应付金额合计
	 * 
	 * @param contractId
	 * @param projectId
	 * @return
	 */
	public static BigDecimal getPaymentApplyThisPayableAmount(Object contractId, Object projectId) {
		// The filters choose bills by any matching entry, but loaded bills carry all their rows,
		// so each row is checked again. For example, an approved bill with rows for contract A
		// (project P1: 30, project P2: 20) gives 30 for P1 and 50 with a null projectId.
		List<QFilter> filterList = new ArrayList<>(3);
		if (projectId != null) {
			filterList.add(new QFilter("entryentity.contpro", QCP.equals, projectId));
		}
		filterList.add(new QFilter("entryentity.entrycontract", QCP.equals, contractId));
		filterList.add(new QFilter("billstatus", QCP.equals, StatusEnum.CHECKED.getValue()));
		DynamicObject[] paymentApplies = BusinessDataServiceHelper.load("pmct_paymentapply",
				"entryentity.contpro,entryentity.entrycontract,entryentity.thispayableamount",
				filterList.toArray(new QFilter[filterList.size()]));
		BigDecimal thisPayableAmount = BigDecimal.ZERO;
		for (DynamicObject paymentApply : paymentApplies) {
			DynamicObjectCollection entries = paymentApply.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entries) {
				DynamicObject entryCont = entry.getDynamicObject("entrycontract");
				DynamicObject entryContPro = entry.getDynamicObject("contpro");
				// Compared with equals, so contractId and projectId must be the same type as the
				// stored pks. entrycontract, and contpro when a project is given, must be set on
				// each row.
				if (contractId.equals(entryCont.getPkValue())
						&& (projectId == null || (projectId != null && projectId.equals(entryContPro.getPkValue())))) {
					thisPayableAmount = thisPayableAmount.add(entry.getBigDecimal("thispayableamount"));
				}
			}
		}
		return thisPayableAmount;
	}

	/** 查询单个合同下付款申请单的申请本次付款（完成金额）合计 */
	public static BigDecimal getSingleContractPaymentApplyCurPayAmount(Object contractId) {
		// Sums curpayamt over every paydetailentry row of the approved pmct_applymentpay bills of
		// the contract; zero when there are none.
		QFilter contractFilter = new QFilter("contract", QCP.equals, contractId);
		contractFilter.and(new QFilter("billStatus", QCP.equals, StatusEnum.CHECKED.getValue()));
		DynamicObject[] applyBills = BusinessDataServiceHelper.load("pmct_applymentpay",
				"paydetailentry,paydetailentry.curpayamt", new QFilter[] { contractFilter });
		BigDecimal curPayAmount = BigDecimal.ZERO;
		for (DynamicObject billInfo : applyBills) {
			DynamicObjectCollection entries = billInfo.getDynamicObjectCollection("paydetailentry");
			for (DynamicObject entry : entries) {
				curPayAmount = curPayAmount.add(entry.getBigDecimal("curpayamt"));
			}
		}
		return curPayAmount;
	}

	/** 查询单个合同下付款申请单的税金合计 */
	public static BigDecimal getSingleContractPaymentApplyTax(Object contractId) {
		// Sums tax over the same bills and rows as getSingleContractPaymentApplyCurPayAmount.
		QFilter contractFilter = new QFilter("contract", QCP.equals, contractId);
		contractFilter.and(new QFilter("billStatus", QCP.equals, StatusEnum.CHECKED.getValue()));
		DynamicObject[] applyBills = BusinessDataServiceHelper.load("pmct_applymentpay",
				"paydetailentry,paydetailentry.tax", new QFilter[] { contractFilter });
		BigDecimal tax = BigDecimal.ZERO;
		for (DynamicObject billInfo : applyBills) {
			DynamicObjectCollection entries = billInfo.getDynamicObjectCollection("paydetailentry");
			for (DynamicObject entry : entries) {
				tax = tax.add(entry.getBigDecimal("tax"));
			}
		}
		return tax;
	}

	/**
	 * 查询收款申请单的申请含税金额合计
	 * 
	 * @param contractId
	 * @param projectId
	 * @return
	 */
	public static BigDecimal getInComeApplyApplyOfTaxAmount(Object contractId, Object projectId) {
		// Income counterpart of getPaymentApplyThisPayableAmount: approved pmct_incomeapply rows
		// for the contract, and for the project when one is given, are re-checked per row and
		// their applyoftaxamount summed.
		List<QFilter> filterList = new ArrayList<>(3);
		if (projectId != null) {
			filterList.add(new QFilter("entryentity.contpro", QCP.equals, projectId));
		}
		filterList.add(new QFilter("entryentity.entrycontract", QCP.equals, contractId));
		filterList.add(new QFilter("billstatus", QCP.equals, StatusEnum.CHECKED.getValue()));
		DynamicObject[] incomeApplies = BusinessDataServiceHelper.load("pmct_incomeapply",
				"entryentity.contpro,entryentity.entrycontract,entryentity.applyoftaxamount",
				filterList.toArray(new QFilter[filterList.size()]));
		BigDecimal applyOfTaxAmount = BigDecimal.ZERO;
		for (DynamicObject incomeApply : incomeApplies) {
			DynamicObjectCollection entries = incomeApply.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entries) {
				DynamicObject entryCont = entry.getDynamicObject("entrycontract");
				DynamicObject entryContPro = entry.getDynamicObject("contpro");
				if (contractId.equals(entryCont.getPkValue())
						&& (projectId == null || (projectId.equals(entryContPro.getPkValue())))) {
					applyOfTaxAmount = applyOfTaxAmount.add(entry.getBigDecimal("applyoftaxamount"));
				}
			}
		}
		return applyOfTaxAmount;
	}

	/**
	 * Suppliers of the business partner created by the given org whose status is one of the ids
	 * from getSupplierStatusPk.
	 */
	public static DynamicObject[] getSuppliers(Object bizPartnerId, Long orgId) {
		String selectFields = "id,number,name,tx_register_no";
		return BusinessDataServiceHelper.load("bd_supplier", selectFields,
				new QFilter[] { new QFilter("bizpartner", QCP.equals, bizPartnerId),
						new QFilter("createorg", QCP.equals, orgId),
						new QFilter("supplier_status", QCP.in, getSupplierStatusPk()) });
	}

	/**
	 * Same as the overload above without the creating-org condition.
	 */
	public static DynamicObject[] getSuppliers(Object bizPartnerId) {
		String selectFields = "id,number,name,tx_register_no";
		return BusinessDataServiceHelper.load("bd_supplier", selectFields, new QFilter[] {
				new QFilter("bizpartner", QCP.equals, bizPartnerId),
				new QFilter("supplier_status", QCP.in, getSupplierStatusPk()) });
	}

	public static List<Long> getSupplierStatusPk() {
		// Stays null when the query returns no DataSet, and is an empty list when no status
		// qualifies.
		List<Long> ids = null;
		StringBuilder sql = new StringBuilder();
		// Selects supplier statuses that have no row in the status exclusion table.
		sql.append(
				" SELECT FID FROM T_BD_SUPPLIERSTATUS A WHERE(SELECT COUNT(1) FROM T_BD_SUPPLIERSTATUSEXCLUD B WHERE A.FID=B.FSUPPLIERSTATUS)=0 ");
		// The DataSet name gets a random UUID so each call has its own; try-with-resources closes
		// it even if reading a row fails.
		try (DataSet ds = DB.queryDataSet(ContractHelper.class.getName() + UUID.randomUUID(), DBRoute.basedata,
				sql.toString(), null)) {
			if (ds != null) {
				ids = new ArrayList<>();
				for (Row row : ds) {
					ids.add(row.getLong("FID"));
				}
			}
		}
		return ids;
	}

	/**
	 * 是否项目成本管控
	 * @Param bill  业务单据
	 * @Param contractEntry 合同分录
	 * @Param entryContractKey 合同字段key
	 * @Param splitSubEntryKey 拆分分录key
	 * @Param budgetItemKey   预算项字段key
	 * @return
	 */
	public static boolean isProjectCostControl(DynamicObject bill, DynamicObject contractEntry,
											   String entryContractKey,String splitSubEntryKey,String budgetItemKey) {
		// Returns true when a project involved in the contract row has projectcostcontrol set on
		// its pmas_pro_approval record. Without split rows the answer is false. For multipart
		// settlement contracts, the bill's project is used if set; otherwise the projects of the
		// split rows' budget items are used. Other contracts use the contract's own project.
		DynamicObjectCollection splitEntry = contractEntry.getDynamicObjectCollection(splitSubEntryKey);
		if (splitEntry.isEmpty()) {
			return false;
		}
		DynamicObject contract = contractEntry.getDynamicObject(entryContractKey);
		// Only multipartsettlement and project are reloaded from the stored contract, because the
		// row's reference may not carry them.
		contract = BusinessDataServiceHelper.loadSingle("pmct_outcontract", "multipartsettlement,project",
				new QFilter[] { new QFilter("id", QCP.equals, contract.getPkValue()) });
		boolean multipartSettlement = contract.getBoolean("multipartsettlement");
		if (multipartSettlement) {
			DynamicObject project = bill.getDynamicObject("project");
			if (project != null) {
				DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval", "projectcostcontrol",
						new QFilter[] { new QFilter("pro", QCP.equals, project.getPkValue()) });
				// In the single-project branches only the first approval record found is checked.
				if ((proApps != null) && (proApps.length > 0) && proApps[0].getBoolean("projectcostcontrol")) {
					return true;
				}
			} else {
				Set<Object> proIdSet = new HashSet<Object>(splitEntry.size());
				for (DynamicObject split : splitEntry) {
					DynamicObject budgetItem =  split.getDynamicObject(budgetItemKey);
					if (budgetItem != null) {
						// A budget item, when present, must reference a project.
						DynamicObject budgetProject = budgetItem.getDynamicObject("project");
						proIdSet.add(budgetProject.getPkValue());
					}
				}
				DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval", "projectcostcontrol",
						new QFilter[] { new QFilter("pro", QCP.in, proIdSet) });
				// In the multi-project branch any approval record with the flag makes the result
				// true.
				for (DynamicObject proApp : proApps) {
					boolean projectCostControl = proApp.getBoolean("projectcostcontrol");
					if (projectCostControl) {
						return true;
					}
				}
			}
		} else {
			DynamicObject contPro = contract.getDynamicObject("project");
			if (contPro != null) {
				DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval", "projectcostcontrol",
						new QFilter[] { new QFilter("pro", QCP.equals, contPro.getPkValue()) });
				if ((proApps != null) && (proApps.length > 0) && proApps[0].getBoolean("projectcostcontrol")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @param model
	 * @param view
	 * @param applyOfTaxAmount 申请金额
	 * @param rowIndex         行索引
	 */
	public static void applyOfTaxAmountChanged(IDataModel model, IFormView view, BigDecimal applyOfTaxAmount,
			int rowIndex) {
		// Recomputes a payment apply row after its tax-inclusive apply amount changes, then
		// refreshes the payable total, the sum, the end payment rate and the cell colour. A null
		// payment type is treated as empty, which takes the non-prepayment branch.
		String paymentType = model.getValue("paymenttype",rowIndex) == null?"":(String)model.getValue("paymenttype",rowIndex);
		// 赋值本次应付金额本次应付不含税金额
		BigDecimal applyAmount;
		// For a prepayment there is no tax split: the payable amounts equal the applied amount,
		// and tax and prepay deduction are cleared. The writes sit between beginInit and endInit,
		// so each field is refreshed in the view explicitly.
		if (StringUtils.equals(paymentType, ContractPayTypeEnum.PREPAYMENT.getValue())) {//预付款
			applyAmount = applyOfTaxAmount;//不含税金额 =含税金额
			model.beginInit();
			model.setValue("thispayableamount", applyOfTaxAmount, rowIndex);
			model.setValue("thispayableexcltaxamount", applyOfTaxAmount, rowIndex);
			model.setValue("applytaxamount", null, rowIndex);
			model.setValue("thisprepaydeduction", null, rowIndex);
			model.endInit();
			view.updateView("thispayableamount", rowIndex);
			view.updateView("thispayableexcltaxamount", rowIndex);
			view.updateView("applytaxamount", rowIndex);
			view.updateView("thisprepaydeduction", rowIndex);
		}else{
			BigDecimal taxRate = (BigDecimal) model.getValue("conttaxrate", rowIndex);
			// Non-prepayment rows split the tax-inclusive amount using the row's tax rate, given
			// in percent. The result is rounded to 6 decimals, half-down.
			// Example: 113 at rate 13 gives 113 / 1.13 = 100.000000, so the applied tax is
			// 13.000000. The rate must hold a value.
			applyAmount = applyOfTaxAmount.divide((BigDecimal.ONE.add(taxRate.divide(BigDecimal.valueOf(100)))), 6, RoundingMode.HALF_DOWN);
			BigDecimal applyTaxAmount = applyOfTaxAmount.subtract(applyAmount);// 申请税金
			// These three writes are not wrapped in beginInit and endInit, unlike the prepayment
			// branch.
			model.setValue("applytaxamount", applyTaxAmount, rowIndex);
			BigDecimal thisPrePayDeduction = (BigDecimal) model.getValue("thisprepaydeduction", rowIndex);
			// thisprepaydeduction must hold a value. Continuing the 113 example with a deduction
			// of 13, the payable is 100 and the payable excluding tax is 100 - 13 = 87.
			BigDecimal thisPayAbleAmount = applyOfTaxAmount.subtract(thisPrePayDeduction);// 本次应付金额
			model.setValue("thispayableamount", thisPayAbleAmount, rowIndex);
			model.setValue("thispayableexcltaxamount", thisPayAbleAmount.subtract(applyTaxAmount), rowIndex);
		}

		// Both branches end by writing applyamount, which is the tax-inclusive amount for a
		// prepayment and the tax-exclusive amount otherwise.
		model.beginInit();
		model.setValue("applyamount", applyAmount, rowIndex);
		model.endInit();
		view.updateView("applyamount", rowIndex);
		// 应付金额合计重新赋值
		BigDecimal payAbleAmount = BigDecimal.ZERO;
		// The header payable total is rebuilt from every row's thispayableamount, so edits on one
		// row are reflected in the total.
		DynamicObjectCollection contractEntry = model.getEntryEntity("entryentity");
		if (contractEntry != null) {
			for (DynamicObject entry : contractEntry) {
				payAbleAmount = payAbleAmount.add(entry.getBigDecimal("thispayableamount"));
			}
		}
		model.setValue("payableamount", payAbleAmount);
		// 申请金额赋值
		EntryGrid entryGrid = (EntryGrid) view.getControl("entryentity");
		// The grid's column sum of applyoftaxamount becomes sumamount.
		BigDecimal sumAmount = entryGrid.getSum("applyoftaxamount");
		BigDecimal totalSettleOfTaxAmount = (BigDecimal) model.getValue("totalsettleoftaxamount", rowIndex);
		BigDecimal totalRealOfTaxAmount = (BigDecimal) model.getValue("totalrealoftaxamount", rowIndex);
		// Skipped when the settled total is zero, which leaves the previous rate. Otherwise the
		// rate is (apply + realized) / settled, rounded to 6 places, then times 100. For example
		// 20 and 30 over 200 gives 25.000000.
		if (totalSettleOfTaxAmount.compareTo(BigDecimal.ZERO) != 0) {
			BigDecimal rate = (applyOfTaxAmount.add(totalRealOfTaxAmount)).divide(totalSettleOfTaxAmount, 6, RoundingMode.HALF_DOWN)
					.multiply(BigDecimal.valueOf(100));
			model.setValue("endpaymentrate", rate, rowIndex);
		}
		model.setValue("sumamount", sumAmount);
		// 颜色提示
		CellStyle cs = new CellStyle();
		cs.setRow(rowIndex);
		// 或者由于付款项目的申请累计付款（完成）+本次应付金额 > 付款项目的含税支付金额
		// 那么提示红色，进而说明超过了付款项目的付款额度。
		boolean setRedByPayItem = false;
		// The pay item's applied amount plus this payable amount is compared with the item's pay
		// amount; for example 30 + 80 against 100 marks the row red.
		DynamicObject payItem = (DynamicObject) model.getValue("payitem", rowIndex);
		BigDecimal thisPayableAmount = (BigDecimal) model.getValue("thispayableamount", rowIndex);

		if (payItem != null) {
			BigDecimal appliedComAmt = payItem.getBigDecimal("appliedcomamt");
			BigDecimal payAmount = payItem.getBigDecimal("payamount");
			if (thisPayableAmount.add(appliedComAmt).compareTo(payAmount) > 0) {
				setRedByPayItem = true;
			}
		}
		// 申请含税金额不超过金额且未超付款项目额度时显示黑色，否则显示红色
		BigDecimal amount = (BigDecimal) model.getValue("amount", rowIndex);
		// Red when the tax-inclusive apply amount exceeds the row's amount (for example 120
		// against 100) or the pay item limit is passed; black only when neither holds.
		if ((applyOfTaxAmount.compareTo(amount) <= 0) && !setRedByPayItem) {
			cs.setForeColor("black");
		} else {
			cs.setForeColor("red");
		}
		cs.setFieldKey("applyoftaxamount");
		// The style covers only this row's applyoftaxamount cell.
		entryGrid.setCellStyle(Collections.singletonList(cs));
	}

	/**
	 * 合同保存及提交触发清单数据保存
	 * 
	 * 
	 */
	public static void updateContractListData(DynamicObject contract) {
		// For each sublistentry row under listmodelentry, loads the matching pmct_contractlist
		// record. It links the record to the contract and copies quantity, price, tax-inclusive
		// amount and amount into the total, current and latest fields. It resolves the parent
		// listing and copies the contract's currency and pay direction. All loaded records are
		// saved in one call, and nothing happens when there are no sub-rows.
		DynamicObjectCollection ListModelEntry = contract.getDynamicObjectCollection("listmodelentry");
		if (ListModelEntry != null && ListModelEntry.size() > 0) {
			ArrayList<Long> listingIdList = new ArrayList<>(10);
			for (DynamicObject listModel : ListModelEntry) {
				DynamicObjectCollection subListEntry = listModel.getDynamicObjectCollection("sublistentry");
				if (subListEntry != null && subListEntry.size() > 0) {
					subListEntry
							.forEach(subList -> listingIdList.add(Long.valueOf(subList.getPkValue().toString())));
				}
			}
			if (listingIdList.size() > 0) {
				DynamicObject[] contractList = BusinessDataServiceHelper.load("pmct_contractlist",
						String.join(",", "contractid", "qty", "taxprice", "oftax", "amount", "listparentid",
								"totalqty", "curtaxprice", "lstoftaxamount", "avgtaxprice", "latestamount", "parent",
								"currency", "paydirection"),
						new QFilter[] { new QFilter("id", QCP.in, listingIdList) });
				if (contractList.length > 0) {
					for (DynamicObject listing : contractList) {

						listing.set("contractid", contract.getPkValue());
						listing.set("totalqty", listing.getBigDecimal("qty"));
						listing.set("curtaxprice", listing.getBigDecimal("taxprice"));
						listing.set("lstoftaxamount", listing.getBigDecimal("oftax"));
						// The average price starts equal to the current tax price.
						listing.set("avgtaxprice", listing.getBigDecimal("taxprice"));
						listing.set("latestamount", listing.getBigDecimal("amount"));

						// 获取父级关系
						if (listing.getString("listparentid") != null && !"".equals(listing.getString("listparentid").trim()) && !"0".equals(listing.getString("listparentid"))) {
							DynamicObject parentListing = BusinessDataServiceHelper.loadSingle(
									Long.parseLong(listing.getString("listparentid")), "pmct_contractlist");
							listing.set("parent", parentListing);
						}
						listing.set("currency", contract.getDynamicObject("currency"));
						listing.set("paydirection", contract.getString("paydirection"));
					}
					SaveServiceHelper.save(contractList);
				}
			}
		}

	}

	/** 根据供应商维度 查询已审核(合同结算)单据中的结算金额 */
	public static BigDecimal getContractSettleAmountBySupplier(Object contractId, Object supplierId){
		// Sums settleoftaxamount of approved pmct_outcontract_settle bills of the contract whose
		// contpartb is the supplier; the result is zero when none match.
		List<QFilter> filterList = new ArrayList<>(3);
		filterList.add(new QFilter("contract", QCP.equals, contractId));
		filterList.add(new QFilter("billstatus", QCP.equals, StatusEnum.CHECKED.getValue()));
		filterList.add(new QFilter("contpartb",QCP.equals,supplierId));
		DynamicObjectCollection contractSettles = QueryServiceHelper.query("pmct_outcontract_settle",
				String.join(",", "id", "settleoftaxamount"),
				filterList.toArray(new QFilter[0]));

		return contractSettles.stream().map(bill->bill.getBigDecimal("settleoftaxamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

	}

	/**
	 * 更新合同上的累计收具发票金额（含税）、累计收具发票金额
	 * @param contract 合同单据
	 * @param currentInvoice 当前发票单据
	 */
	public static void updateContractInvoiceAmount(DynamicObject contract,DynamicObject currentInvoice,String operateKey) {
		// Recomputes the contract's cumulative invoice amounts from the approved, claimed,
		// non-cancelled invoices of the contract other than the current one. The current invoice
		// is then added based on its own in-memory state. Because it is excluded from the query by
		// id and judged from the object passed in, the totals reflect its new state even before
		// that state is stored.
		List<QFilter> filterList = new ArrayList<>(5);
		QFilter contractFilter = new QFilter("contract",QCP.equals,contract.getPkValue());
		QFilter billStatusFilter = new QFilter("billstatus",QCP.equals,StatusEnum.CHECKED.getValue());
		QFilter claimStatusFilter = new QFilter("isclaimed",QCP.equals,Boolean.TRUE);
		QFilter idFilter = new QFilter("id",QCP.not_equals,currentInvoice.getPkValue());
		filterList.add(contractFilter);
		filterList.add(billStatusFilter);
		filterList.add(claimStatusFilter);
		filterList.add(idFilter);
		String payDirection = contract.getString("paydirection");
		//合同关联的所有发票集合【参与累计】
		DynamicObjectCollection invoices;
		String selectFields = String.join(",","totalamount","totaloftaxamount");
		// OUT contracts total input invoices (pmct_ininvoice) and exclude the CANCEL_2 status; any
		// other direction totals output invoices (pmct_outinvoice) and excludes CANCEL_6.
		if(StringUtils.equals(payDirection, PayDirectionEnum.OUT.getValue())){
			//对外合同的进项发票
			QFilter invoiceStatusFilter = new QFilter("invoicestatus",QCP.not_equals,InvoiceStatusEnum.CANCEL_2.getValue());//作废
			filterList.add(invoiceStatusFilter);
			invoices = QueryServiceHelper.query("pmct_ininvoice", selectFields, filterList.toArray(new QFilter[0]));
		}else{
			//对内合同的销项发票
			QFilter invoiceStatusFilter = new QFilter("invoicestatus",QCP.not_equals,OutInvoiceStatusEnum.CANCEL_6.getValue());//作废
			filterList.add(invoiceStatusFilter);
			invoices = QueryServiceHelper.query("pmct_outinvoice", selectFields, filterList.toArray(new QFilter[0]));
		}

		//参与累计的发票-不含税金额累计
		BigDecimal totalinvoiceamount = invoices.stream().map(invoice -> invoice.getBigDecimal("totalamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
		//参与累计的发票-含税金额累计
		BigDecimal totalinvoiceoftaxamount = invoices.stream().map(invoice -> invoice.getBigDecimal("totaloftaxamount")).reduce(BigDecimal.ZERO, BigDecimal::add);

		// 当前发票未作废、已审核且已认领时参与累计
		String invoiceStatus = currentInvoice.getString("invoicestatus");
		String billStatus = currentInvoice.getString("billstatus");
		boolean isclaimed = currentInvoice.getBoolean("isclaimed");
		// The current invoice counts only if it is not in the cancel status for its direction, is
		// approved and is claimed. For example, others summing 1000 plus an approved, claimed
		// current invoice of 200 gives 1200; if the current invoice is cancelled the total stays
		// 1000.
		boolean accumulate = !StringUtils.equals(invoiceStatus,StringUtils.equals(payDirection, PayDirectionEnum.OUT.getValue()) ? InvoiceStatusEnum.CANCEL_2.getValue() : OutInvoiceStatusEnum.CANCEL_6.getValue())&&StringUtils.equals(billStatus,StatusEnum.CHECKED.getValue())&&isclaimed;
		if(accumulate){
			totalinvoiceamount = totalinvoiceamount.add(currentInvoice.getBigDecimal("totalamount"));
			totalinvoiceoftaxamount = totalinvoiceoftaxamount.add(currentInvoice.getBigDecimal("totaloftaxamount"));
		}
		contract.set("totalinvoiceamount",totalinvoiceamount);
		contract.set("totalinvoiceoftaxamount",totalinvoiceoftaxamount);
		// Writes the two totals straight to storage with an update.
		SaveServiceHelper.update(contract);
	}

	/**
	 * Reads the cached custom parameter records of a fixed app id under the invoicesellerparam
	 * key. The result is "unctrl" when none exist or none match. A value equal, ignoring case, to
	 * "remindctrl" or "strictctrl" gives that lower-case value; with several records, the last
	 * match in map iteration order wins.
	 */
	public static String getInvoiceSellerParam() {
		String ctrlParam="unctrl";
		QFilter qFilter = new QFilter("appid", "=","0AF=HWDE07B0");
		qFilter.and("key", "=",InvoiceSellerParam);
		Map<Object, DynamicObject> customParamAppMap = BusinessDataServiceHelper.loadFromCache("bos_customparam_app", "id,value", new QFilter[] { qFilter });
		if (!customParamAppMap.isEmpty()) {
			Set<Entry<Object, DynamicObject>> customParamApps = customParamAppMap.entrySet();

			for (Entry<Object, DynamicObject> customParamApp : customParamApps) {
				DynamicObject dyObj = customParamApp.getValue();
				Object value = dyObj.get("value");
				if(value != null) {
					if(value.toString().equalsIgnoreCase("remindctrl")) {
						ctrlParam="remindctrl";
						continue;
					}
					if(value.toString().equalsIgnoreCase("strictctrl")) {
						ctrlParam="strictctrl";
						continue;
					}

				}
			}

		}

		return ctrlParam;
	}
}

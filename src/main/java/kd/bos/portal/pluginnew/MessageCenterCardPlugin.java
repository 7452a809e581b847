/*
 * Renders a portal grid card that shows per-user message-center counts, one column per configured
 * message type, inside the msgcentercard_panel container. The saved card config maps integer index
 * strings to entries carrying nodeId and optional nodeColor; each entry is matched against options
 * from MessageCenterServiceHelper, held lazily in a field, and drawn as a flex panel with a count
 * label, a hidden loading image and a title label. The page cache keeps the drawn entries
 * (itemData), the highest index used (itemCount), the index-to-nodeId map written in design mode
 * (itemIndex) and the selection last returned by the config dialog. In design mode the add icon,
 * the delete icons and drag-and-drop edit the saved config through updateAllConfigMap. At runtime,
 * clicking a count or title opens the wftask app, and the refresh button reloads counts through a
 * client callback.
 */
package kd.bos.portal.pluginnew;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.IconAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Relies on GridCardPlugin for the card id, the saved config map
 * (getAllConfigMap/updateAllConfigMap), design-mode detection and the default title fields set in
 * initialize.
 */
public class MessageCenterCardPlugin extends GridCardPlugin {

	/**
	 * Count label keys are built with this same prefix in getNumLabelKey, so a click on a count is
	 * routed to openMsgCenter.
	 */
	public static final String ICON_PREFIX = "iconap";
	/**
	 * Title label keys from getTitleLabelKey also start with this prefix and are routed to
	 * openMsgCenter on click.
	 */
	public static final String LABEL_PREFIX = "label";
	public static final String TITLE = "title";
	/** 添加消息中心卡片按钮 */
	public static final String BTN_ADD = "btn_add";
	/** 添加按钮所在的flexpanel面板 */
	public static final String PANEL_ADDBTN = "flexpanel_addbtn";
	/** 消息中心卡片容器面板 */
	public static final String PANEL_MSGCARD = "msgcentercard_panel";
	/** 卡片配置页面的关闭回调事件 */
	public static final String CLOSECALLBACK_CARDCONFIG = "Card_Config";
	/** 修改标题页面的关闭回调事件 */
	public static final String CLOSECALLBACK_TITLEEDIT = "ModifyCardCaption";
	/** 修改标题表单Id */
	public static final String FORM_CAPTION_MODIFY = "bos_card_modifycaption";
	/**
	 * Resource project name passed to every ResManager lookup in this class.
	 */
	public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
	/** 动态添加的控件总计数 */
	public static final String ITEM_COUNT = "itemCount";
	/** 视图缓存 */
	public static final String ITEM_DATA = "itemData";
	public static final String CENTER = "center";
	/**
	 * Negative top margin given to each item panel and to the add-button panel; in design mode
	 * item panels reset it to 0px.
	 */
	public static final String PX = "-30px";

	/** 消息类型id */
	private static final String NODE_ID = "nodeId";
	/** 消息类型字体颜色 */
	private static final String NODE_COLOR = "nodeColor";
	/**
	 * Foreground color used for a count label whenever the config entry has no nodeColor.
	 */
	private static final String ORANGLE = "#FF991C";
	/**
	 * Middle part of each item panel key, which has the form cardId#dflexpanel followed by the
	 * item index.
	 */
	private static final String DFLEXPANEL = "dflexpanel";
	/**
	 * Page cache key for a JSON map from item index to the nodeId its controls were created with;
	 * only the design-mode branch of createNode writes it.
	 */
	private static final String ITEM_INDEX = "itemIndex";
	/**
	 * Loading animation shown in place of each count while a refresh is in progress.
	 */
	private static final String IMAGE_FRESH_URL = "/images/pc/other/xtfw_loading_32_32.gif";

	/** 消息中心卡片配置的页面缓存key */
	private static final String MESSAGE_CENTER_CARD_CONFIG = "messageCenterCardConfig";
	/** 消息中心项的options */
	private List<Map<String, Object>> mMsgCenterCardOptions = null;

	private static final Log logger = LogFactory.getLog(MessageCenterCardPlugin.class);


	@Override
	public void initialize() {
		// The parent's initialize must run first; the three assignments that follow then overwrite
		// its default title with the localized message-center caption in locale-string,
		// current-language and map-entry string forms.
		super.initialize();
		this.lstrDefaultTitle = ResManager.getLocaleString("消息中心", "MessageCenterCardPlugin_0", BOS_PORTAL_PLUGIN);
		this.TITLE_DEFAULT = lstrDefaultTitle.getLocaleValue();
		this.TITLE_MAPENTRYSTR_DEFAULT = CardUtils.getMapEntryStrFromLocaleString(lstrDefaultTitle);
	}

	/**
	 * For card id "c1" this returns "c1#dflexpanel"; item panels append their index, as in
	 * "c1#dflexpanel3", and dragMessageCenterCard strips this prefix to recover the indexes.
	 */
	private String getMessageCenterCardKeyPrefix() {
		return new StringBuilder().append(getCardId()).append("#").append(DFLEXPANEL).toString();
	}

	/**
	 * 消息中心卡片配置被调整之后，重新加载消息中心数据
	 */
	private void reloadMsgCenterData() {
		// Unlike getMsgCentreCardOptions, this always calls the service and replaces the field, so
		// counts fetched after a refresh supersede the earlier ones.
		List<String> configNodeIds = getConfigNodeIds();
		String userId = RequestContext.get().getUserId();

		mMsgCenterCardOptions = MessageCenterServiceHelper.getMsgCenterCardOptions(userId, configNodeIds);
	}

	/**
	 * 获取消息中心项目集
	 */
	private List<Map<String, Object>> getMsgCentreCardOptions() {
		// A list returned by the service is kept even when empty, so no further call is made for
		// this plugin instance.
		if (mMsgCenterCardOptions == null) {
			List<String> configNodeIds = getConfigNodeIds();
			String userId = RequestContext.get().getUserId();
			logger.debug("getMsgCentreCardOptions begin");
			mMsgCenterCardOptions = MessageCenterServiceHelper.getMsgCenterCardOptions(userId, configNodeIds);
			logger.debug(
					"getMsgCentreCardOptions end, mMsgCenterCardOptions:" + SerializationUtils.toJsonString(mMsgCenterCardOptions));
		}
		return mMsgCenterCardOptions;
	}

	/**
	 * 获取配置的消息类型id
	 */
	private List<String> getConfigNodeIds() {
		// The selection returned by the config dialog, once cached in closedCallBack, takes
		// precedence over the saved card config.
		String messageCenterCardConfig = (String) getPageCache().get(MESSAGE_CENTER_CARD_CONFIG);
		if (StringUtils.isNotEmpty(messageCenterCardConfig)) {
			List<Map<String, String>> configData = (List<Map<String, String>>) SerializationUtils
					.fromJsonString(messageCenterCardConfig, List.class);
			return configData.stream().map(va -> va.get("nodeId")).collect(Collectors.toList());
		}

		Map<String, String> cardInfo = getAllConfigMap();
		Map<String, Object> configMap = CardUtils.getDetailConfigMap(cardInfo);
		if (configMap != null) {
			// Each saved entry must carry a nodeId, and the order of the ids follows the iteration
			// order of the config map.
			return configMap.values().stream().map(va -> ((Map<String, Object>) va).get("nodeId").toString())
					.collect(Collectors.toList());
		}
		// With neither a cached selection nor a saved config, the service is queried with an empty
		// id list.
		return new ArrayList<>();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The click listeners for the dynamically created count, title and delete controls are
		// attached in onGetControl instead.
		this.addClickListeners(new String[]{BTN_ADD, "refreshlistcount"});
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// When the source is not a Control, the key stays empty and none of the branches below
		// match.
		String operate = "";
		Object source = evt.getSource();
		if (source instanceof Control) {
			operate = ((Control) source).getKey();
		}
		if (BTN_ADD.equals(operate)) {
			openCardConfigPage();
		} else if (operate.startsWith(ICON_PREFIX) || operate.startsWith(LABEL_PREFIX)) {
			openMsgCenter(operate);
		} else if (operate.startsWith("icon_del")) {
			deleteNode(operate);
		} else if ("refreshlistcount".equals(operate)) {
			refreshCount();
		}
	}

	/***
	 *
	 * @param key key的格式: iconap序号#id或label序号#id
	 */
	private void openMsgCenter(String key) {
		// For "iconap3#abc" the id becomes "abc". Control keys are lowercased when built, so the
		// next line restores the original casing from the configured ids.
		String id = key.substring(key.indexOf("#") + 1);
		id = getOriginalOpId(id);
		String billFormId = null;
		List<String> items = new ArrayList<String>();
		items.add(id);
		// A fresh single-id query is made instead of using the cached options; if no option
		// matches, billFormId stays null.
		List<Map<String, Object>> msgCenterCardOptions = MessageCenterServiceHelper
				.getMsgCenterCardOptions(RequestContext.get().getUserId(), items);
		for (Map<String, Object> map : msgCenterCardOptions) {
			if (map.get("id").toString().equals(id)) {
				billFormId = map.get("billFormId").toString();
				break;
			}
		}
		// 跳转消息中心中的代办事项到对应的页面
		AppInfo app = AppMetadataCache.getAppInfo("wftask");
		// The target page is opened inside the wftask app, so without its metadata the jump is
		// abandoned with a tip.
		if (app == null) {
			getView().showTipNotification(
					ResManager.loadKDString("跳转失败，请联系管理员", "MessageCenterCardPlugin_1", BOS_PORTAL_PLUGIN));
			return;
		}
		Map<String, Object> customParam = new HashMap<>(16);
		customParam.put("id", id);
		customParam.put("billFormId", billFormId);
		customParam.put("view", getView());
		customParam.put("appmainnumber", app.getHomeNum());
		customParam.put("appname", app.getName());
		// 添加customparameters
		Map<String, Object> customparameters = new HashMap<>(16);
		customparameters.put("openPage", id);
		customparameters.put("billFormId", billFormId);
		// A null billFormId fails equalsIgnoreCase and therefore selects tab type 1.
		if ("wf_msg_message".equalsIgnoreCase(billFormId)) {
			// tabType消息tab类型为2，待办tab类型为1，默认为1
			customparameters.put("tabType", 2);
		} else {
			// 否则认为打开的是待办事项
			customparameters.put("tabType", 1);
		}
		customParam.put("customparameters", customparameters);
		OpenPageUtils.openApp(app.getNumber(), null, customParam, getView());
	}

	/**
	 * 点击刷新按钮，设置刷新图标
	 */
	private void refreshCount() {
		// Two-step refresh: the loading images are shown in this request, and the service reload
		// runs later in clientCallBack when the client answers "reFresh_true".
		setLoadingImage(true);
		getView().addClientCallBack("reFresh_true");
	}

	@SuppressWarnings("unchecked")
	private Map<String, Map<String, String>> getItemData() {
		// The value is a JSON map from item index to config entry; when missing (never set, or
		// cleared by refreshFromGridContainer) an empty map is returned.
		String data = (String) getPageCache().get(ITEM_DATA);
		Map<String, Map<String, String>> itemData;
		if (data == null) {
			itemData = new HashMap<>(0);
		} else {
			itemData = (Map<String, Map<String, String>>) SerializationUtils.fromJsonString(data, Map.class);
		}
		return itemData;
	}

	/**
	 * 刷新时显示加载图片并隐藏数量标签，刷新完成后恢复
	 */
	private void setLoadingImage(boolean isVisible) {
		List<String> loadingImageKeyList = new ArrayList<>();
		List<String> numLabelKeyList = new ArrayList<>();
		Map<String, Map<String, String>> itemData = getItemData();
		itemData.forEach((itemCount, itemDataMap) -> {
			String nodeId = itemDataMap.get(NODE_ID);
			loadingImageKeyList.add(getLoadingImageKey(itemCount, nodeId));
			numLabelKeyList.add(getNumLabelKey(itemCount, nodeId));
		});
		getView().setVisible(isVisible, loadingImageKeyList.toArray(new String[0]));
		getView().setVisible(!isVisible, numLabelKeyList.toArray(new String[0]));
	}

	private void updateCardNum(String key, String value) {
		Map<String, Object> controlMetadata = new HashMap<>(1);
		// A null count produces a LocaleString built from null, and that becomes the label
		// caption.
		controlMetadata.put("caption", new LocaleString(value));
		getView().updateControlMetadata(key, controlMetadata);
	}

	@Override
	public void clientCallBack(ClientCallBackEvent e) {
		// The counts are reloaded first, so that getItem below reads the new values.
		if ("reFresh_true".equals(e.getName())) {
			reloadMsgCenterData();
			setLoadingImage(false);
			Map<String, Map<String, String>> itemData = getItemData();
			Map<String, String> cardInfo = getAllConfigMap();
			Map<String, Object> configMap = CardUtils.getDetailConfigMap(cardInfo);
			// Each rendered label keeps the key built from its original nodeId, but its count is
			// taken from whichever entry the saved config now holds at that index. For example, if
			// item 1 was drawn for A and a drag then put B at index 1, label "iconap1#a" receives
			// B's count.
			itemData.forEach((itemCount, itemDataMap) -> {
				String nodeId = itemDataMap.get(NODE_ID);
				String numKey = getNumLabelKey(itemCount, nodeId);
				// 根据itemCount获取拖动后的消息类型nodeId，通过nodeId获取新的消息中心中该类型消息的数量
				Map<String, String> afterDragMap = (Map<String, String>) configMap.get(itemCount);
				if (afterDragMap != null) {
					String afterDragNodeId = afterDragMap.get(NODE_ID);
					Map<String, Object> itemMap = getItem(afterDragNodeId);
					String numValue = null;
					if (!itemMap.isEmpty()) {
						numValue = itemMap.get("count") != null ? itemMap.get("count").toString() : null;
					}
					updateCardNum(numKey, numValue);
				}
			});
		}
	}

	/**
	 * The argument is a delete-icon key such as "icon_del3", giving index "3". The entry is
	 * removed from the saved config and the panel "cardId#dflexpanel3" is deleted; itemData in the
	 * page cache is left unchanged.
	 */
	private void deleteNode(String id) {
		Map<String, String> cardInfo = getAllConfigMap();
		Map<String, Object> configMap = CardUtils.getDetailConfigMap(cardInfo);
		if (configMap == null) {
			return;
		}

		String index = id.substring("icon_del".length());
		configMap.remove(index);

		String config = SerializationUtils.toJsonString(configMap);
		cardInfo.put("config", config);
		updateAllConfigMap(cardInfo);

		Container c = this.getView().getControl(PANEL_MSGCARD);
		c.deleteControls(new String[]{getMessageCenterCardKeyPrefix() + index});
	}

	/**
	 * 打开消息中心项设置界面
	 */
	private void openCardConfigPage() {
		FormShowParameter fsp = new FormShowParameter();

		fsp.setFormId("bos_card_msgcenterconfig");
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setShowTitle(true);
		// The current saved config is handed to the dialog, so it can preselect the types that are
		// already shown.
		fsp.setCustomParam("selectMsgType", CardUtils.getDetailConfigMap(getAllConfigMap()));
		fsp.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACK_CARDCONFIG));
		this.getView().showForm(fsp);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		if (CLOSECALLBACK_CARDCONFIG.equals(actionId)) {
			// 消息中心卡片配置窗口关闭，将选中的消息中心消息类型列表放入页面缓存, 设置刷新消息中心卡片
			Object returnDataObj = e.getReturnData();
			// Null return data, when the dialog closes without a result, leaves both the cache and
			// the card untouched.
			if (returnDataObj == null) {
				return;
			}
			getPageCache().put(MESSAGE_CENTER_CARD_CONFIG, SerializationUtils.toJsonString(returnDataObj));
			refreshMessageCard((List<Map<String, String>>) returnDataObj);
		}
	}

	/**
	 * Reconciles the card with the dialog's list by nodeId. All three diffs are computed from one
	 * snapshot of the old config, while each helper rereads the saved config, so their changes
	 * accumulate. Example: old {1:A, 2:B} and returned [B, C] deletes index 1, creates C at the
	 * next free index, and updates index 2 only if B's color changed.
	 */
	private void refreshMessageCard(List<Map<String, String>> returnData) {
		Map<String, String> oldDataMap = getAllConfigMap();
		Map<String, Object> oldConfigMap = CardUtils.getDetailConfigMap(oldDataMap);

		// 1、删除之前有，现在没有的消息类型
		List<String> oldDatas = getOldDatas(returnData, oldConfigMap);
		oldDatas.forEach(index -> deleteNode("icon_del" + index));

		// 2、新增之前没有，现在有的消息类型
		List<Map<String, String>> newDatas = getNewDatas(returnData, oldConfigMap);
		newDatas.forEach(this::createNode);

		// 3、保留原有的，并更新前景色
		Map<String, Map<String, String>> updateDatas = getUpdateData(returnData, oldConfigMap);
		updateDatas.forEach(this::updateNode);
	}

	private List<Map<String, String>> getNewDatas(List<Map<String, String>> returnData,
												  Map<String, Object> oldConfigMap) {
		// With no old config, every returned entry counts as new.
		if (oldConfigMap == null) {
			return returnData;
		}

		Set<String> oldNodeIds = oldConfigMap.values().stream()
				.map(mapData -> ((Map<String, String>) mapData).get("nodeId").toString()).collect(Collectors.toSet());

		return returnData.stream().filter(data -> !oldNodeIds.contains(data.get("nodeId")))
				.collect(Collectors.toList());
	}

	/**
	 * Builds a map from index to new entry for kept nodes whose color changed. Old entries are
	 * grouped by nodeId, because one nodeId may occupy several indexes, and a missing old color
	 * counts as orange. Example: old {1:{A, #FF991C}} and returned [{A, #000000}] gives {1:{A,
	 * #000000}}. A returned entry without a color never equals the old one, so it is always
	 * listed.
	 */
	private Map<String, Map<String, String>> getUpdateData(List<Map<String, String>> returnData,
														   Map<String, Object> oldConfigMap) {
		Map<String, Map<String, String>> updateNodeMap = new HashMap<>(0);
		if (oldConfigMap == null) {
			return updateNodeMap;
		}

		Map<String, List<Map<String, String>>> oldNodeMap = new HashMap<>(oldConfigMap.size());

		oldConfigMap.forEach((index, mapData) -> {
			Map<String, String> oldMap = (Map<String, String>) mapData;
			String nodeId = oldMap.get("nodeId");
			String nodeColor = oldMap.getOrDefault(NODE_COLOR, ORANGLE);
			List<Map<String, String>> nodeList = oldNodeMap.get(nodeId);
			if (nodeList == null) {
				nodeList = new ArrayList<>();
			}
			Map<String, String> map = new HashMap<>(16);
			map.put("index", index);
			map.put("color", nodeColor);
			nodeList.add(map);

			oldNodeMap.put(nodeId, nodeList);
		});

		returnData.forEach(data -> {
			String nodeId = data.get("nodeId");
			if (oldNodeMap.containsKey(nodeId)) {
				List<Map<String, String>> nodeList = oldNodeMap.get(nodeId);
				nodeList.forEach(map -> {
					String index = map.get("index");
					String oldColor = map.get("color");
					String newColor = data.get(NODE_COLOR);
					if (!oldColor.equals(newColor)) {
						updateNodeMap.put(index, data);
					}
				});
			}
		});

		return updateNodeMap;
	}

	/**
	 * Returns the indexes of old entries whose nodeId is absent from the returned list; these are
	 * the ones deleteNode removes.
	 */
	private List<String> getOldDatas(List<Map<String, String>> returnData, Map<String, Object> oldConfigMap) {
		List<String> list = new ArrayList<>();
		if (oldConfigMap == null) {
			return list;
		}

		Set<String> nodeIds = returnData.stream().map(data -> data.get("nodeId")).collect(Collectors.toSet());
		oldConfigMap.forEach((index, data) -> {
			Map<String, String> beforeData = (Map<String, String>) data;
			String nodeId = beforeData.get("nodeId");
			if (!nodeIds.contains(nodeId)) {
				list.add(index);
			}
		});

		return list;
	}

	/**
	 * 更新原有的节点，前景色发生改变
	 *
	 * @param index   当前节点的序号
	 * @param data 当前节点的配置信息
	 */
	private void updateNode(String index, Map<String, String> data) {
		Map<String, String> cardInfo = getAllConfigMap();
		Map<String, Object> configMap = CardUtils.getDetailConfigMap(cardInfo);
		if (configMap == null) {
			configMap = new HashMap<>(0);
		}
		// The entry is stored back under the same index as a JSON string, the same form createNode
		// uses.
		configMap.put(index, SerializationUtils.toJsonString(data));
		String config = SerializationUtils.toJsonString(configMap);
		cardInfo.put("config", config);
		updateAllConfigMap(cardInfo);

		Map<String, Object> controlMetadata = new HashMap<>(0);
		String color = data.get(NODE_COLOR);
		controlMetadata.put("fc", color);
		// The label key must use the nodeId the control was created with, taken from the itemIndex
		// cache. If that cache has no entry, the key becomes "iconap<index>#" and matches no
		// created control.
		String originNodeId = getNodeIdByIndex(index);
		// 统一转换成小写
		originNodeId = originNodeId.toLowerCase(Locale.ENGLISH);
		this.getView().updateControlMetadata(getNumLabelKey(index, originNodeId), controlMetadata);
	}

	private void createNode(Map<String, String> dataMap) {
		// The new index is one above the highest index used so far, for example 5 after
		// refreshCard saw keys 1 and 4; with no cached count, it starts at 1.
		int itemCount = 0;
		Object count = getPageCache().get(ITEM_COUNT);
		if (count != null) {
			itemCount = Integer.parseInt(count.toString());
		}
		itemCount++;
		Map<String, Map<String, String>> itemData = getItemData();
		Map<String, String> cardInfo = getAllConfigMap();
		Map<String, Object> configMap = CardUtils.getDetailConfigMap(cardInfo);
		if (configMap == null) {
			configMap = new HashMap<>(0);
		}

		String index = Integer.toString(itemCount);
		// The first argument counts the already recorded items plus this one, so a separator
		// border is drawn whenever another item exists. Position -1 is passed for the design-mode
		// insert.
		createNode(itemData.size() + 1, Integer.parseInt(index), dataMap, isDesignMode(), -1);
		itemData.put(index, dataMap);
		this.getPageCache().put(ITEM_DATA, SerializationUtils.toJsonString(itemData));
		// The counter is saved even when the inner createNode returns early, so indexes are not
		// reused.
		this.getPageCache().put(ITEM_COUNT, Integer.toString(itemCount));
		configMap.put(index, SerializationUtils.toJsonString(dataMap));
		String config = SerializationUtils.toJsonString(configMap);
		cardInfo.put("config", config);
		updateAllConfigMap(cardInfo);
	}

	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
		String key = e.getKey();
		if (key.startsWith("icon_del")) {
			Button button = new Button();
			button.setKey(key);
			button.setView(getView());
			button.addClickListener(this);

			e.setControl(button);
		}

		if (isDesignMode()) {
			return;
		}
		if (key.startsWith(ICON_PREFIX) || key.startsWith(LABEL_PREFIX) || key.equals("vectorap")) {
			Button button = new Button();
			button.setKey(key);
			button.setView(getView());

			if (!key.equals("vectorap")) {
				button.addClickListener(this);
			}

			e.setControl(button);
		}
	}

	/**
	 * 动态创建消息卡片
	 *
	 * @param total 消息类型个数
	 * @param itemCount 消息卡片编码
	 * @param returndata 消息卡片设置选中的某个消息类型
	 * @param designMode 当前是否是设计器模式
	 * @param index 设计器模式下插入的位置
	 */
	private void createNode(int total, int itemCount, Map<String, String> returndata, boolean designMode, int index) {
		FlexPanelAp flexAp = new FlexPanelAp();
		flexAp.setKey(getMessageCenterCardKeyPrefix() + itemCount);
		flexAp.setDirection("column");
		flexAp.setGrow(1);
		flexAp.setJustifyContent(CENTER);
		flexAp.setAlignItems(CENTER);
		flexAp.setAlignContent(CENTER);
		flexAp.setShrink(0);
		flexAp.setOverflow("hidden");
		Style sty = new Style();
		Margin mrg = new Margin();
		mrg.setTop(PX);
		sty.setMargin(mrg);
		flexAp.setStyle(sty);

		// With more than one item the whole style is replaced by a left border plus the same top
		// margin, so every item after the first is separated by a line.
		if (total > 1) // 有多个消息类型时，两两中间都需要分隔线
		{
			Style style = new Style();
			Border border = new Border();
			border.setLeft("1px_solid_#E2E2E2");
			style.setBorder(border);

			Margin mrge = new Margin();
			mrge.setTop(PX);
			style.setMargin(mrge);

			flexAp.setStyle(style);
		}

		// 查询对应类型的消息数量和名称
		String nodeId = returndata.get(NODE_ID);
		Map<String, Object> itemMap = getItem(nodeId);
		if (nodeId == null || itemMap.isEmpty()) {
			return;
		}
		String count = itemMap.get("count") != null ? itemMap.get("count").toString() : null;
		String title = (String) itemMap.get("name");
		// 获取消息类型颜色
		String nodeColor = returndata.get(NODE_COLOR);
		if (nodeColor == null) {
			nodeColor = ORANGLE;
		}

		FlexPanelAp subFlexAp = new FlexPanelAp();
		subFlexAp.setKey("dsubflexpanel" + itemCount);
		subFlexAp.setGrow(0);
		subFlexAp.setJustifyContent(CENTER);
		subFlexAp.setAlignContent(CENTER);
		subFlexAp.setAlignItems(CENTER);

		LabelAp numAp = new LabelAp();
		numAp.setKey(getNumLabelKey(itemCount + "", nodeId));
		numAp.setName(new LocaleString(count));
		numAp.setFontSize(60);
		numAp.setGrow(0);
		numAp.setForeColor(nodeColor);
		numAp.setClickable(true);
		subFlexAp.getItems().add(numAp);

		ImageAp imageAp = new ImageAp();
		String imageKey = getLoadingImageKey(itemCount + "", nodeId);
		imageAp.setKey(imageKey);
		imageAp.setImageKey(IMAGE_FRESH_URL);
		imageAp.setHeight(new LocaleString("32px"));
		imageAp.setWidth(new LocaleString("32px"));
		imageAp.setGrow(0);
		imageAp.setClickable(false);
		imageAp.setIndex(0);
		subFlexAp.getItems().add(imageAp);
		LabelAp numTitle = new LabelAp();
		numTitle.setKey(getTitleLabelKey(itemCount + "", nodeId));
		numTitle.setName(new LocaleString(title));
		numTitle.setTextAlign(CENTER);
		numTitle.setForeColor("#666666");
		numTitle.setFontSize(14);
		numTitle.setClickable(true);

		// In design mode the top margin is reset to 0px, while any border is kept, and a delete
		// icon is layered above the item through z-index and negative bottom margin.
		if (designMode) {
			Style style = flexAp.getStyle();
			if (style == null) {
				style = new Style();
			}
			Margin margin = new Margin();
			margin.setTop("0px");
			style.setMargin(margin);
			flexAp.setStyle(style);

			IconAp icondel = new IconAp();
			icondel.setKey("icon_del" + itemCount);
			icondel.setName(new LocaleString(ResManager.loadKDString("删除",
					"MessageCenterCardPlugin_2", BOS_PORTAL_PLUGIN)));
			icondel.setImageKey("/icons/pc/other/deleteicon_normal.png");
			icondel.setHeight(new LocaleString("19px"));
			icondel.setWidth(new LocaleString("19px"));
			icondel.setZIndex(1);
			icondel.setClickable(true);
			style = new Style();
			margin = new Margin();
			margin.setBottom("-20px");
			margin.setLeft("50px");
			style.setMargin(margin);
			icondel.setStyle(style);
			flexAp.getItems().add(icondel);
		}
		flexAp.getItems().add(subFlexAp);
		flexAp.getItems().add(numTitle);

		@SuppressWarnings("unchecked")
		Container c = this.getView().getControl(PANEL_MSGCARD);
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		list.add(flexAp.createControl());
		// Only the design-mode branch records the index-to-nodeId mapping and marks the panel
		// draggable and droppable, which is what lets drop events reach customEvent. The runtime
		// branch simply appends.
		if (designMode) {
			c.insertControls(index, list);
			setItemIndexPageCache(itemCount + "", nodeId);
			// 设置可拖动的数据
			Map<String, Object> item = new HashMap<>(16);
			item.put("draggable", true);
			item.put("droppable", true);
			this.getView().updateControlMetadata(getMessageCenterCardKeyPrefix() + itemCount, item);
		} else {
			c.addControls(list);
		}
		// 加载图片默认不显示，刷新数量时再显示
		this.getView().setVisible(false, new String[]{imageKey});
	}

	/**
	 * For count "3" and nodeId "AbC" this gives "iconap3#abc"; nodeId must not be null. The title
	 * and loading-image keys below follow the same pattern with other prefixes.
	 */
	private String getNumLabelKey(String count, String nodeId) {
		return String.format("iconap%s#%s", count, nodeId.toLowerCase());
	}

	private String getTitleLabelKey(String count, String nodeId) {
		return String.format("label%s#%s", count, nodeId.toLowerCase());
	}

	private String getLoadingImageKey(String count, String nodeId) {
		return String.format("imageloading%s#%s", count, nodeId.toLowerCase());
	}

	/**
	 * Reads, updates and rewrites the whole JSON map, so an existing index gets its nodeId
	 * replaced.
	 */
	private void setItemIndexPageCache(String index, String nodeId) {
		String itemIndex = (String) this.getPageCache().get(ITEM_INDEX);
		Map<String, String> itemIndexMap;
		if (StringUtils.isNotEmpty(itemIndex)) {
			itemIndexMap = SerializationUtils.fromJsonString(itemIndex, Map.class);
		} else {
			itemIndexMap = new HashMap<>(0);
		}
		itemIndexMap.put(index, nodeId);
		this.getPageCache().put(ITEM_INDEX, SerializationUtils.toJsonString(itemIndexMap));
	}

	/**
	 * Linear search of the cached options by id. A null nodeId matches the first option, and no
	 * match returns a new empty map, which callers test with isEmpty.
	 */
	private Map<String, Object> getItem(String nodeId) {
		List<Map<String, Object>> msgCenterCardOptions = getMsgCentreCardOptions();
		for (Map<String, Object> map : msgCenterCardOptions) {
			if (nodeId == null || nodeId.equals(map.get("id"))) {
				return map;
			}
		}
		return new HashMap<>(0);
	}

	/**
	 * 根据配置数据刷新消息中心卡片内容：
	 * 1、控制FlexPanel是否显示
	 * 2、如果有配置数据，则根据配置数据在 msgcentercard_panel 容器中绘制出消息类型图形
	 *
	 * @param allConfigMap 配置数据
	 */
	@Override
	protected void refreshCard(Map<String, String> allConfigMap) {
		// The add-button panel is visible only in design mode.
		super.refreshCard(allConfigMap);
		boolean isDesignMode = isDesignMode();
		// 1、控制FlexPanel是否显示
		this.getView().setVisible(isDesignMode, new String[]{PANEL_ADDBTN});
		if (allConfigMap == null || allConfigMap.size() == 0)
			return;

		Map<String, Object> configMap = CardUtils.getDetailConfigMap(allConfigMap);
		if (configMap == null || configMap.size() == 0)
			return;

		// 2、根据配置数据绘制出消息类型图形
		int itemCount = 0;
		int maxCount = 0;
		int index = 0;
		Map<String, Map<String, String>> itemData = new HashMap<>(16);
		Iterator<Map.Entry<String, Object>> it = configMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Object> entry = it.next();
			// Config keys must be integer strings, otherwise parseInt throws. maxCount includes
			// entries that are skipped below, so their indexes are never reused.
			itemCount = Integer.parseInt(entry.getKey());
			maxCount = Math.max(maxCount, itemCount);
			Map<String, String> itemMap = (Map<String, String>) configMap.get(entry.getKey());
			Map<String, Object> item = getItem(itemMap.get("nodeId"));
			if (!item.isEmpty()) {
				// The count of drawn items is passed as total, so only the first drawn item lacks
				// a separator border. Example: keys 2 and 5, with 5 unknown to the user, draw one
				// item, record only "2" in itemData and cache itemCount "5".
				index++;
				createNode(index, itemCount, itemMap, isDesignMode, -1);
				itemData.put(Integer.toString(itemCount), itemMap);
			}

		}

		this.getPageCache().put(ITEM_DATA, SerializationUtils.toJsonString(itemData));
		// ITEM_COUNT becomes the largest configured key, and createNode(Map) increments
		// from it.
		this.getPageCache().put(ITEM_COUNT, Integer.toString(maxCount));
	}

	private String getOriginalOpId(String pOpId) {
		List<String> orignalIds = getConfigNodeIds();

		for (String originalOpId : orignalIds) {

			// Matching ignores case because ids extracted from lowercased control keys have lost
			// their casing; an unknown id is returned unchanged.
			if (originalOpId.equalsIgnoreCase(pOpId)) {
				return originalOpId;
			}
		}
		return pOpId;
	}

	public void customEvent(CustomEventArgs e) {
		String key = e.getKey();
		// The key and the event name are checked independently, so one event can trigger both
		// branches.
		if ("refreshFromGridContainer".equals(key)) {
			// 初始化(刷新)消息中心卡片
			refreshFromGridContainer();
		}
		String eventName = e.getEventName();
		if ("drop".equals(eventName)) {
			// 拖拽所致
			String data = e.getEventArgs();
			try {
				dragMessageCenterCard(data);
			} catch (Exception ex) {
				// Drag failures are logged and not passed on, so a bad drop leaves the card as it
				// was.
				logger.error("dragMessageCenterCard error", ex);
			}
		}
	}

	/**
	 * 拖拽消息中心卡片，调整消息中心卡片顺序
	 *
	 * @param data 拖拽源和拖拽目标的控件key
	 */
	private void dragMessageCenterCard(String data) throws Exception {
		// The payload is a JSON array of two control keys: the drag source and the drop target.
		String[] exchangeData = (String[]) SerializationUtils.fromJsonString(data, String[].class);
		String key1 = exchangeData[0];
		String key2 = exchangeData[1];
		String cardId = this.getCardId();

		// 只能在同一个消息中心卡片中拖拽
		if (key1.startsWith(cardId) && key2.startsWith(cardId)) {
			String key = getMessageCenterCardKeyPrefix();
			// 获取拖拽Index
			String index1 = key1.replace(key, "");
			// For "c1#dflexpanel2" and "c1#dflexpanel5" the indexes are "2" and "5".
			String index2 = key2.replace(key, "");

			Map<String, String> cardInfo = getAllConfigMap();
			Map<String, Object> configMap = CardUtils.getDetailConfigMap(cardInfo);
			if (configMap == null) {
				return;
			}
			Object exchangeData1 = configMap.get(index1);
			Object exchangeData2 = configMap.get(index2);

			// Both indexes must already exist in the saved config, otherwise nothing is swapped.
			if (exchangeData1 == null || exchangeData2 == null) {
				return;
			}
			// 交换拖拽源和拖拽目标的配置数据
			configMap.put(index1, exchangeData2);
			configMap.put(index2, exchangeData1);
			cardInfo.put("config", SerializationUtils.toJsonString(configMap));
			updateAllConfigMap(cardInfo);

			// 拖拽交换成功之后更新消息中心卡片中 itemCount为"index1"和"index2"对应的控件
			updateMsgCenterCardMetadata((Map<String, String>) exchangeData1, index2);
			updateMsgCenterCardMetadata((Map<String, String>) exchangeData2, index1);
		} else {
			// 提示只能在同一个消息中心卡片中拖拽
			getView().showTipNotification(ResManager.loadKDString("只能在同一个消息中心卡片中拖拽。",
					"MessageCenterCardPlugin_4", BOS_PORTAL_PLUGIN));
		}
	}

	/**
	 * 不重新绘制控件，而是通过更新对应消息中心卡片控件 的 消息数量、标题等属性来达到消息中心卡片拖拽的效果
	 *
	 * @param index 消息类型在消息中心卡片中的位置
	 * @param nodeData 消息卡片设置选中的某个消息类型
	 */
	private void updateMsgCenterCardMetadata(Map<String, String> nodeData, String index) {
		Map<String, Object> colorAndNumData = new HashMap<>(16);
		String nodeId = nodeData.get(NODE_ID);
		String nodeColor = nodeData.get(NODE_COLOR);

		Map<String, Object> itemMap = getItem(nodeId);
		if (itemMap.isEmpty()) {
			return;
		}

		String count = itemMap.get("count") != null ? itemMap.get("count").toString() : null;
		if (nodeColor == null) {
			nodeColor = ORANGLE;
		}
		colorAndNumData.put("fc", nodeColor);
		// 设置消息数量和消息颜色
		colorAndNumData.put("caption", getCaption(count));
		// Controls keep the keys they were created with, so the label key is rebuilt from the
		// nodeId originally recorded for this index, not from nodeData.
		String originNodeId = getNodeIdByIndex(index);
		// 统一转换成小写
		originNodeId = originNodeId.toLowerCase(Locale.ENGLISH);
		this.getView().updateControlMetadata(getNumLabelKey(index, originNodeId), colorAndNumData);

		// 设置消息标题
		Map<String, Object> msgTypeCaption = new HashMap<>(0);
		String title = (String) itemMap.get("name");
		msgTypeCaption.put("caption", getCaption(title));
		this.getView().updateControlMetadata(getTitleLabelKey(index, originNodeId), msgTypeCaption);
	}

	/**
	 * Returns an empty string when no mapping exists, so callers that lowercase the result never
	 * get null.
	 */
	private String getNodeIdByIndex(String index) {
		String itemIndex = (String) this.getPageCache().get(ITEM_INDEX);
		String nodeId = null;
		if (StringUtils.isNotEmpty(itemIndex)) {
			Map<String, String> itemIndexMap = SerializationUtils.fromJsonString(itemIndex, Map.class);
			nodeId = itemIndexMap.get(index);
		}
		if (nodeId == null) {
			logger.debug("getNodeIdByIndex nodeId is null");
			nodeId = "";
		}
		return nodeId;
	}

	/**
	 * Builds a caption map with a single entry, keyed by the enum name of the current request
	 * language.
	 */
	private Map<String, String> getCaption(String text) {
		Map<String, String> caption = new HashMap<>(0);
		String lang = RequestContext.get().getLang().name();
		caption.put(lang, text);
		return caption;
	}

	/**
	 * 刷新消息中心卡片内容
	 * 1、清空容器中之前的所有控件
	 * 2、设计器模式下添加"添加"按钮
	 * 3、根据配置数据重新绘制消息中心卡片内容
	 */
	private void refreshFromGridContainer() {
		// Any failure is logged and the card is left in whatever state it reached.
		try {
			// 1、清空容器中之前的所有控件
			Map<String, Object> prop = new HashMap<>(16);
			prop.put("items", new ArrayList<>());
			// Replacing the container's items with an empty list clears all previously drawn
			// controls, and the item caches are reset to match.
			getView().updateControlMetadata(PANEL_MSGCARD, prop);
			getPageCache().put(ITEM_DATA, null);
			getPageCache().put(ITEM_COUNT, null);
			boolean isDesignMode = this.isDesignMode();
			// The add-button panel is added before refreshCard draws the items, so it comes first
			// in the container.
			if (isDesignMode) {
				FlexPanelAp flexAp = new FlexPanelAp();
				flexAp.setKey(PANEL_ADDBTN);
				flexAp.setDirection("column");
				flexAp.setJustifyContent(CENTER);
				flexAp.setGrow(0);
				Style sty = new Style();
				Margin mrg = new Margin();
				mrg.setTop(PX);
				sty.setMargin(mrg);
				flexAp.setStyle(sty);

				IconAp addIcon = new IconAp();
				addIcon.setKey(BTN_ADD);
				addIcon.setName(new LocaleString(ResManager.loadKDString("添加",
						"MessageCenterCardPlugin_3", BOS_PORTAL_PLUGIN)));
				addIcon.setImageKey("/icons/pc/entrance/addicon_48_48.png");
				addIcon.setHeight(new LocaleString("48px"));
				addIcon.setWidth(new LocaleString("48px"));
				addIcon.setRadius("0px");

				flexAp.getItems().add(addIcon);
				@SuppressWarnings("unchecked")
				Container c = this.getView().getControl(PANEL_MSGCARD);
				ArrayList<Map<String, Object>> list = new ArrayList<>();
				list.add(flexAp.createControl());
				c.addControls(list);
			}

			// 2、根据配置数据重新绘制消息中心卡片内容
			Map<String, String> cardInfo = getAllConfigMap();
			refreshCard(cardInfo);
		} catch (Exception exception) {
			logger.error("切换页签刷新消息中心卡片出错", exception);
		}
	}
}

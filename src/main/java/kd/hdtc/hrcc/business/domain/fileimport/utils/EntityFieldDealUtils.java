/*
 * Builds drop-down option lists of ComboItem caption/value pairs from an entity's metadata, so
 * that users can pick import target fields. It also looks up single picture, attachment or
 * attachment-panel fields by key. The two general builders share one property filter and expand
 * each base-data reference into id, number and, in the short form, name options. They pass every
 * kept property's value key to an optional callback, so callers can gather extra data in the same
 * pass. The picture, attachment and panel builders read only their own kind of property or form
 * control. The lookups throw a business exception through a shared check when no field matches.
 */
package kd.hdtc.hrcc.business.domain.fileimport.utils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.hdtc.hrcc.business.common.enums.FileImportTipsEnum;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFieldBo;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

/**
 * Every member is static and the class holds no state, so each public method fetches the metadata
 * for its own entity number.
 */
public class EntityFieldDealUtils {
    /**
     * 过滤别名不存在和明细实体
     *
     * @param properties
     * @return
     */
    private static List<? extends IDataEntityProperty> filterPropExcludeType(DataEntityPropertyCollection properties) {
        // Keeps a property only if it has a non-empty alias. It drops entry collections,
        // multi-select base data and Long properties that are reference ids, so only single-valued
        // fields become options. A LongProp that is not a reference id is kept.
        return properties.stream()
                .filter(pro -> StringUtils.isNotEmpty(pro.getAlias()))
                .filter(pro -> !(pro instanceof EntryProp))
                .filter(pro -> !(pro instanceof MulBasedataProp))
                .filter(pro -> !(pro instanceof LongProp) || !((LongProp) pro).isRefId())
                .collect(Collectors.toList());
    }

    /**
     * 生成下拉属性集合
     *
     * @param entityNumber
     * @param consumer
     * @return
     */
    public static List<ComboItem> initComboFieldVal(String entityNumber, BiConsumer<String, IDataEntityProperty> consumer) {
        // Only the entity's own property collection is scanned, and entry properties are filtered
        // out, so fields inside entries are not offered.
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        List<ComboItem> comboItems = new ArrayList<>();

        //过滤别名不存在和明细实体
        List<? extends IDataEntityProperty> props = EntityFieldDealUtils.filterPropExcludeType(properties);
        props.stream()
                .forEach(pro -> {
                    String valueKey;
                    // In this short form the value key is the bare property name. The same bare
                    // key goes to the consumer for base-data properties, even though their options
                    // carry suffixed values.
                    valueKey = pro.getName();

                    //基础资料处理
                    if (pro instanceof BasedataProp) {
                        // A base-data property adds one to three options instead of one, so the
                        // list can be longer than the number of kept properties.
                        EntityFieldDealUtils.putBaseDataPropItemList(comboItems, (BasedataProp) pro);
                    } else {
                        ComboItem comboItem = new ComboItem();
                        // Falls back to the property name only when there is no display name.
                        // Otherwise the LocaleString is used as it is, even if its current-locale
                        // value is empty.
                        if (pro.getDisplayName() == null) {
                            comboItem.setCaption(new LocaleString(pro.getName()));
                        } else {
                            comboItem.setCaption(pro.getDisplayName());
                        }

                        comboItem.setValue(valueKey);
                        comboItems.add(comboItem);
                    }

                    //自定义处理comboItems
                    if (consumer != null) {
                        // Runs once per kept property, in property order, after that property's
                        // options have been added.
                        consumer.accept(valueKey, pro);
                    }
                });
        return comboItems;
    }

    /**
     * 基础资料的id、编码、名称生成下拉数据
     *
     * @param comboItems
     * @param prop
     */
    private static void putBaseDataPropItemList(List<ComboItem> comboItems, BasedataProp prop) {
        // The caption prefix is the current-locale display name, or the property name when the
        // display name is missing or empty.
        String propShowName;
        if (prop.getDisplayName() == null) {
            propShowName = prop.getName();
        } else {
            propShowName = StringUtils.isNotEmpty(prop.getDisplayName().getLocaleValue()) ? prop.getDisplayName().getLocaleValue() : prop.getName();
        }
        StringBuilder propValue = new StringBuilder(prop.getName());

        //id
        StringBuilder displayId = new StringBuilder(propShowName).append(".").append("id");
        // Values use the property name and captions use the show name. Example: property org shown
        // as Organization gives caption Organization.id and value org.id.
        StringBuilder valueId = new StringBuilder(propValue).append(".").append("id");
        ComboItem comboItemId = new ComboItem();
        comboItemId.setCaption(new LocaleString(displayId.toString()));
        comboItemId.setValue(valueId.toString());
        comboItems.add(comboItemId);

        //编码
        if (StringUtils.isNotEmpty(prop.getNumberProp())) {
            StringBuilder displayNumber = new StringBuilder(propShowName).append(".");
            StringBuilder valueNumber = new StringBuilder(propValue).append(".");
            ComboItem comboItemNumber = new ComboItem();
            if (prop.getNumbProp() != null && prop.getNumbProp().getDisplayName() != null && !StringUtils.isEmpty(
                    prop.getNumbProp().getDisplayName().getLocaleValue())) {
                comboItemNumber.setCaption(new LocaleString(displayNumber.append(prop.getNumbProp().getDisplayName().getLocaleValue()).toString()));
            } else {
                comboItemNumber.setCaption(new LocaleString(displayNumber.append(prop.getNumberProp()).toString()));
            }
            comboItemNumber.setValue(valueNumber.append(prop.getNumberProp()).toString());
            comboItems.add(comboItemNumber);
        }

        //名称
        if (StringUtils.isNotEmpty(prop.getDisplayProp())) {
            StringBuilder displayName = new StringBuilder(propShowName).append(".");
            StringBuilder valueName = new StringBuilder(propValue).append(".");
            ComboItem comboItemName = new ComboItem();
            if (prop.getDispProp() != null && prop.getDispProp().getDisplayName() != null && !StringUtils.isEmpty(
                    prop.getDispProp().getDisplayName().getLocaleValue())) {
                comboItemName.setCaption(new LocaleString(displayName.append(prop.getDispProp().getDisplayName().getLocaleValue()).toString()));
            } else {
                comboItemName.setCaption(new LocaleString(displayName.append(prop.getDisplayProp()).toString()));
            }
            comboItemName.setValue(valueName.append(prop.getDisplayProp()).toString());
            comboItems.add(comboItemName);
        }
    }

    /**
     * 生成下拉属性集合(全路径)
     *
     * @param entityNumber
     * @param consumer
     * @return
     */
    public static List<ComboItem> initComboFullFieldVal(String entityNumber, BiConsumer<String, IDataEntityProperty> consumer) {
        // Unlike initComboFieldVal, option values here are full paths built by
        // FileImportFieldBo.buildLongNumber, and captions are prefixed with the entity's display
        // name.
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        List<ComboItem> comboItems = new ArrayList<>(10);

        //过滤别名不存在和明细实体
        List<? extends IDataEntityProperty> props = EntityFieldDealUtils.filterPropExcludeType(properties);
        props.stream()
                .forEach(pro -> {
                    String valueKey = FileImportFieldBo.buildLongNumber(entityNumber, pro.getName());
                    // In this full-path form, base-data properties get only id and number options;
                    // no name option is produced.
                    if (pro instanceof BasedataProp) {
                        //基础资料处理
                        EntityFieldDealUtils.putAllBaseDataPropItemList(comboItems, (BasedataProp) pro, mainEntityType);
                    } else {
                        ComboItem comboItem = new ComboItem();
                        //显示属性名 实体名称.字段名称
                        StringBuilder displayName = new StringBuilder(mainEntityType.getDisplayName().getLocaleValue()).append(".");
                        if (pro.getDisplayName() != null && !StringUtils.isEmpty(pro.getDisplayName().getLocaleValue())) {
                            displayName.append(pro.getDisplayName().getLocaleValue());
                        } else {
                            displayName.append(pro.getName());
                        }
                        comboItem.setCaption(new LocaleString(displayName.toString()));
                        comboItem.setValue(valueKey);
                        comboItems.add(comboItem);
                    }

                    //自定义处理comboItems
                    if (consumer != null) {
                        // The consumer receives the buildLongNumber key, also for base-data
                        // properties whose option values were built another way.
                        consumer.accept(valueKey, pro);
                    }
                });
        return comboItems;
    }

    /**
     * 基础资料的id、编码生成下拉数据(全路径)
     *
     * @param comboItems
     * @param prop
     */
    private static void putAllBaseDataPropItemList(List<ComboItem> comboItems, BasedataProp prop, MainEntityType mainEntityType) {

        // Captions start with the entity's display name. Values start with the entity's name and
        // the property name joined by a dot, built here directly rather than through
        // buildLongNumber.
        StringBuilder propDisplayName = new StringBuilder(mainEntityType.getDisplayName().getLocaleValue()).append(".");
        StringBuilder propDisplayValue = new StringBuilder(mainEntityType.getName()).append(".").append(prop.getName());

        if (prop.getDisplayName() != null && !StringUtils.isEmpty(prop.getDisplayName().getLocaleValue())) {
            propDisplayName.append(prop.getDisplayName().getLocaleValue());
        } else {
            propDisplayName.append(prop.getName());
        }

        //id
        StringBuilder displayId = new StringBuilder(propDisplayName).append(".");
        StringBuilder valueId = new StringBuilder(propDisplayValue).append(".");
        ComboItem comboItemId = new ComboItem();
        comboItemId.setCaption(new LocaleString(displayId.append("id").toString()));
        comboItemId.setValue(valueId.append("id").toString());
        comboItems.add(comboItemId);

        //编码
        if (StringUtils.isNotEmpty(prop.getNumberProp())) {
            StringBuilder displayNumber = new StringBuilder(propDisplayName).append(".");
            StringBuilder valueNumber = new StringBuilder(propDisplayValue).append(".");
            ComboItem comboItemNumber = new ComboItem();
            if (prop.getNumbProp() != null && prop.getNumbProp().getDisplayName() != null && !StringUtils.isEmpty(
                    prop.getNumbProp().getDisplayName().getLocaleValue())) {
                comboItemNumber.setCaption(new LocaleString(displayNumber.append(prop.getNumbProp().getDisplayName().getLocaleValue()).toString()));
            } else {
                comboItemNumber.setCaption(new LocaleString(displayNumber.append(prop.getNumberProp()).toString()));
            }
            comboItemNumber.setValue(valueNumber.append(prop.getNumberProp()).toString());
            comboItems.add(comboItemNumber);
        }
    }

    /**
     * 生成图片下拉属性集合
     *
     * @param entityNumber
     * @param consumer
     * @return
     */
    public static List<ComboItem> getComboPictureVal(String entityNumber, BiConsumer<String, PictureProp> consumer) {
        // The shared filter is not used here. Only a non-empty alias and the PictureProp type test
        // decide which properties are listed.
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        List<ComboItem> comboItems = new ArrayList<>();

        //获取图片属性
        properties.stream()
                //过滤别名不存在和属性
                .filter(pro -> StringUtils.isNotEmpty(pro.getAlias()))
                .filter(pro -> pro instanceof PictureProp)
                .forEach(pro -> {
                    String valueKey = FileImportFieldBo.buildLongNumber(entityNumber, pro.getName());
                    ComboItem comboItem = new ComboItem();
                    //显示属性名 实体名称.字段名称
                    comboItem.setCaption(new LocaleString(new StringBuilder(mainEntityType.getDisplayName().getLocaleValue())
                            .append(".")
                            .append(pro.getDisplayName().getLocaleValue())
                            .toString()));
                    comboItem.setValue(valueKey);
                    comboItems.add(comboItem);
                    if (consumer != null) {
                        // The consumer receives the typed PictureProp, so callers can read
                        // picture-specific settings without casting.
                        consumer.accept(valueKey, (PictureProp) pro);
                    }
                });
        return comboItems;
    }

    /**
     * 生成下拉附件属性集合
     *
     * @param entityNumber
     * @param consumer
     * @return
     */
    public static List<ComboItem> getComboAttachmentVal(String entityNumber, BiConsumer<String, AttachmentProp> consumer) {
        // Same flow as the picture list, except that AttachmentProp fields are selected.
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        List<ComboItem> comboItems = new ArrayList<>();

        //获取附件属性
        properties.stream()
                //过滤别名不存在和属性
                .filter(pro -> StringUtils.isNotEmpty(pro.getAlias()))
                .filter(pro -> pro instanceof AttachmentProp)
                .forEach(pro -> {
                    String valueKey = FileImportFieldBo.buildLongNumber(entityNumber, pro.getName());
                    ComboItem comboItem = new ComboItem();
                    //显示属性名 实体名称.字段名称
                    comboItem.setCaption(new LocaleString(new StringBuilder(mainEntityType.getDisplayName().getLocaleValue())
                            .append(".")
                            .append(pro.getDisplayName().getLocaleValue())
                            .toString()));
                    comboItem.setValue(valueKey);
                    comboItems.add(comboItem);
                    if (consumer != null) {
                        // The consumer receives the typed AttachmentProp together with its
                        // full-path key.
                        consumer.accept(valueKey, (AttachmentProp) pro);
                    }
                });
        return comboItems;
    }

    /**
     * 生成下拉附件Ap属性集合
     *
     * @param entityNumber
     * @param consumer
     * @return
     */
    public static List<ComboItem> getComboAttachmentApVal(String entityNumber, BiConsumer<String, AttachmentPanelAp> consumer) {
        // Attachment panels are form controls, not entity properties. So the runtime form metadata
        // is read, using the id that is looked up for the entity number in the Form category.
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form), MetaCategory.Form);
        List<ControlAp<?>> apList = formMeta.getItems();
        List<ComboItem> comboItems = new ArrayList<>();

        //获取附件属性
        apList.stream()
                //过滤附件面板
                .filter(pro -> pro instanceof AttachmentPanelAp)
                .forEach(pro -> {
                    // The value key is built from the control key rather than a property name. The
                    // caption is the form name, a dot, then the control's name.
                    String valueKey = FileImportFieldBo.buildLongNumber(entityNumber, pro.getKey());
                    ComboItem comboItem = new ComboItem();
                    //显示属性名 实体名称.字段名称
                    comboItem.setCaption(new LocaleString(new StringBuilder(formMeta.getName().getLocaleValue())
                            .append(".").append(pro.getName()).toString()));
                    comboItem.setValue(valueKey);
                    comboItems.add(comboItem);
                    if (consumer != null) {
                        // The consumer receives the typed panel along with its key.
                        consumer.accept(valueKey, (AttachmentPanelAp) pro);
                    }
                });
        return comboItems;
    }

    /**
     * 获取图片属性信息
     *
     * @param entityNumber
     * @param fieldNumber
     * @param consumer
     * @return
     */
    public static IDataEntityProperty getPictureFieldInfo(String entityNumber, String fieldNumber, Consumer<PictureProp> consumer) {
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        DataEntityPropertyCollection properties = mainEntityType.getProperties();

        // Takes the first picture property whose name equals fieldNumber exactly.
        Optional<IDataEntityProperty> prop = properties.stream()
                //过滤图片属性
                .filter(pro -> pro instanceof PictureProp)
                .filter(pro -> StringUtils.equals(pro.getName(), fieldNumber))
                .findFirst();
        //验证存在
        checkProExist(entityNumber, fieldNumber, prop.isPresent());

        // checkProExist has already thrown if nothing matched, so prop.get() runs only on a
        // present value. The consumer sees the property before it is returned.
        if (consumer != null) {
            consumer.accept((PictureProp) prop.get());
        }
        return prop.get();
    }

    /**
     * 获取附件属性
     *
     * @param entityNumber
     * @param fieldNumber
     * @param consumer
     * @return
     */
    public static IDataEntityProperty getAttachmentFieldInfo(String entityNumber, String fieldNumber, Consumer<AttachmentProp> consumer) {
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        DataEntityPropertyCollection properties = mainEntityType.getProperties();

        // Takes the first attachment property whose name equals fieldNumber exactly.
        Optional<IDataEntityProperty> prop = properties.stream()
                //过滤附件属性
                .filter(pro -> pro instanceof AttachmentProp)
                .filter(pro -> StringUtils.equals(pro.getName(), fieldNumber))
                .findFirst();
        //验证存在
        checkProExist(entityNumber, fieldNumber, prop.isPresent());
        // Reached only when a match exists, because the check above throws otherwise.
        if (consumer != null) {
            consumer.accept((AttachmentProp) prop.get());
        }
        return prop.get();
    }

    /**
     * 验证属性存在
     *
     * @param entityNumber
     * @param fieldNumber
     * @param present
     */
    private static void checkProExist(String entityNumber, String fieldNumber, boolean present) {
        if (!present) {
            // The tip text is formatted with entityNumber as argument 0 and fieldNumber as
            // argument 1. The same check serves the picture, attachment and panel lookups.
            throw new HDTCBizException(MessageFormat.format(FileImportTipsEnum.CONTROL_NOT_PRESENT.getInfo(), entityNumber, fieldNumber));
        }
    }

    /**
     * 获取附件ap属性
     *
     * @param entityNumber
     * @param fieldNumber
     * @param consumer
     * @return
     */
    public static ControlAp<?> getAttachmentApInfo(String entityNumber, String fieldNumber, Consumer<AttachmentPanelAp> consumer) {
        // The panel is matched by its control key within the form's runtime items, not by a
        // property name.
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form), MetaCategory.Form);
        List<ControlAp<?>> apList = formMeta.getItems();

        Optional<ControlAp<?>> prop = apList.stream()
                //过滤附件面板
                .filter(pro -> pro instanceof AttachmentPanelAp)
                .filter(pro -> StringUtils.equals(pro.getKey(), fieldNumber))
                .findFirst();

        //验证存在
        checkProExist(entityNumber, fieldNumber, prop.isPresent());

        // Reached only when a panel matched; the consumer sees the panel before it is returned.
        if (consumer != null) {
            consumer.accept((AttachmentPanelAp) prop.get());
        }
        return prop.get();
    }
}

/*
 * Builds the source text of a Java constants class from one entity's metadata, collecting it in a
 * shared StringBuilder. initEntityConstantJavaFile runs three steps in order: the class head, the
 * field constants, then the closing brace. Each step appends its piece to the buffer and also
 * returns that piece. The field step reads the entity type from EntityMetadataCache and walks its
 * properties: simple properties go to headInfo, entry properties to entryInfo, which sends nested
 * entries to subEntryInfo and its other columns to headInfo with an entry-name prefix.
 */
package kd.pmgt.pmbs.business.helper.publish;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class AutoPublishConstHelper{

    private String classsrc;
    private String infoname;
    private String entityid;
    /**
     * Left false by the four-argument constructor; it decides whether the three platform imports
     * are written and whether the id constant is EntityId (trimmed id) or formBillId (full id).
     */
    private boolean isSeparate;
    private String appId;
    //获取的信息
    private StringBuilder outputEntityConstantJavaFile;
    /**
     * Leaves isSeparate false, so the output gets the platform imports and a formBillId constant
     * holding the full entity id.
     */
    public AutoPublishConstHelper(String classsrc,String infoname,String entityid,String appId){
        this.classsrc=classsrc;
        this.infoname=infoname;
        this.entityid=entityid;
        this.appId = appId;
        outputEntityConstantJavaFile=new StringBuilder();
    }
    public AutoPublishConstHelper(String classsrc, String infoname, String entityid, boolean isSeparate, String appId){
        this.classsrc=classsrc;
        this.infoname=infoname;
        this.entityid=entityid;
        this.isSeparate=isSeparate;
        this.appId = appId;
        outputEntityConstantJavaFile=new StringBuilder();
    }
    /**
     * 初始化dataentity
     */
    public void initEntityConstantJavaFile(){
        // The order matters: the head opens the class, the fields go inside it and the last step
        // closes it; a second call appends a second class to the same buffer.
        outPutEntityConstantJavaFileHead();
        outPutEntityConstantJavaFileField();
        outPutEntityConstantJAVAFile();
    }
    /**
     * 输出实体常量类文件头
     */
    public String outPutEntityConstantJavaFileHead(){
        StringBuilder sb=new StringBuilder();
        sb.append("package ");
        sb.append(classsrc);
        sb.append(";\n\n");
        if(!isSeparate){
            sb.append("import kd.bos.dataentity.entity.DynamicObject;\n");
            sb.append("import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;\n");
            sb.append("import kd.bos.entity.EntityMetadataCache;\n");
        }
        // The BaseConstant import is written only for app ids starting with "pm", and only then
        // does the class declaration below extend BaseConstant.
        if(appId != null && appId.startsWith("pm")){
            sb.append("import kd.pmgt.pmbs.common.model.BaseConstant;\n\n");
        }
        sb.append("/** @date ");
        // The generation time is written into the class comment, so two runs never give identical
        // text.
        sb.append(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(LocalDateTime.now()));
        sb.append(" */\n");
        // The class name is infoname with its first letter upper-cased plus "Constant"; e.g.
        // infoname "budget" with appId "pmbs" gives "public class BudgetConstant extends
        // BaseConstant{".
        sb.append("public class ").append(getFirstLetterUpperCase(infoname)).append(appId != null && appId.startsWith("pm") ? "Constant extends BaseConstant{\n" : "Constant{\n");
        outputEntityConstantJavaFile.append(sb);
        return sb.toString();
    }
    /**
     * 输出常量类成员
     */
    public String outPutEntityConstantJavaFileField(){
        StringBuilder sb=new StringBuilder();
        sb.append("\n\t/** 元数据标识 */");
        if(isSeparate){
            sb.append("\n\tpublic static final String EntityId = \"");
            // Keeps the text after the first underscore, e.g. "pmbs_contract" gives "contract";
            // with no underscore, indexOf gives -1, so the start is 0 and the whole id is kept.
            sb.append(entityid.substring(entityid.indexOf("_")+1));
            sb.append("\";");
        } else {
            sb.append("\n\tpublic static final String formBillId = \"");
            sb.append(entityid);
            sb.append("\";");
        }
        DynamicObjectType dt=EntityMetadataCache.getDataEntityType(entityid);
        DataEntityPropertyCollection properties=dt.getProperties();
        for(int i=0;i<properties.size();i++){
            DynamicProperty property=(DynamicProperty) properties.get(i);
            // A property with a non-null property type is written as a simple field; one with a
            // null type is handled only if it is an EntryProp, and is otherwise skipped.
            if(property.getPropertyType()!=null){
                sb.append(headInfo(property, ""));
            }else if(property instanceof EntryProp){
                sb.append(entryInfo(property));
            }
        }
        outputEntityConstantJavaFile.append(sb);
        return sb.toString();
    }
    /**
     * 输出entry的属性字段
     * @param property
     */
    public  String entryInfo(DynamicProperty property){
        StringBuilder sb=new StringBuilder();
        sb.append('\n');
        // Falls back to the property name when there is no display name.
        String commentName=(property.getDisplayName()==null)?property.getName():property.getDisplayName().toString();
        sb.append("\n\t/** entry\"");
        sb.append(commentName);
        sb.append("\"formId */");
        sb.append("\n\tpublic static final String EntryEntityId_");
        sb.append(property.getName());
        sb.append("= \"");
        sb.append(property.getName());
        sb.append("\";");
        // The entry's item type holds the entry's columns.
        EntryType entryDT=(EntryType)((EntryProp)property).getDynamicCollectionItemPropertyType();
        DataEntityPropertyCollection entryPropertys=entryDT.getProperties();
        for(int j=0;j<entryPropertys.size();j++){
            DynamicProperty entryProperty=(DynamicProperty) entryPropertys.get(j);
            // Nested entries get their own block; every other column is prefixed with the entry
            // name, first letter upper-cased, plus an underscore, e.g. entry "entryentity" and
            // column "amount" give "Entryentity_Amount".
            if(entryProperty instanceof EntryProp){
                 sb.append(subEntryInfo(entryProperty));
            }else{
                sb.append(headInfo(entryProperty, getFirstLetterUpperCase(property.getName()+"_")));
            }
        }
        sb.append('\n');
        return sb.toString();
    }
    /**
     * 输出subEntry的属性字段
     * @param entryProperty
     */
    public  String subEntryInfo(DynamicProperty entryProperty){
        StringBuilder sb=new StringBuilder();
        sb.append('\n');
        // Anything that is not an EntryProp yields only two newlines.
        if(entryProperty instanceof EntryProp){
            sb.append("\n\t/** subEntry");
            sb.append(entryProperty.getName());
            sb.append("formId */");
            sb.append("\n\tpublic static final String SubEntryEntityId_");
            sb.append(entryProperty.getName());
            sb.append("=\"");
            sb.append(entryProperty.getName());
            sb.append("\";");
            EntryType subEntryDT=(EntryType)((EntryProp)entryProperty).getDynamicCollectionItemPropertyType();
            DataEntityPropertyCollection subEntryPropertys=subEntryDT.getProperties();
            for(int k=0;k<subEntryPropertys.size();k++){
                DynamicProperty subEntryProperty=(DynamicProperty) subEntryPropertys.get(k);
                // Sub-entry columns get the sub-entry name as prefix in the same way; there is no
                // further EntryProp check at this level.
                sb.append(headInfo(subEntryProperty, getFirstLetterUpperCase(entryProperty.getName()+"_")));
            }
        }
        sb.append('\n');
        return sb.toString();
    }
    /**
     * 输出属性信息
     * @param property
     * @param prefix
     */
    public  String headInfo(DynamicProperty property,String prefix){
        StringBuilder sb=new StringBuilder();
        // A property without a name produces no text.
        if(property.getName()==null)return sb.toString();
        // Names containing "_id", or equal to "id", "entityid" or "multilanguagetext" in any case,
        // fall into the empty branches and get no constant.
        if(property.getName().indexOf("_id")!=-1 || "id".equalsIgnoreCase(property.getName())){
        }else if("entityid".equalsIgnoreCase(property.getName()) || "multilanguagetext".equalsIgnoreCase(property.getName())){
        }else{
            String commentName=(property.getDisplayName()==null)?property.getName():property.getDisplayName().toString();
            // All three branches write the same constant line; they differ only in the comment,
            // where DynamicObject adds a comma and, for a BasedataProp, "BaseEntityId:" with the
            // base entity id.
            if(property.getPropertyType().equals(LocaleString.class)){
                sb.append("\n\t/** ");
                sb.append(commentName);
                sb.append(",Type:");
                sb.append(property.getPropertyType().getName());
                sb.append(" */");
                sb.append("\n\tpublic static final String ");
                sb.append(prefix);
                // The constant name is the prefix plus the name with its first letter upper-cased,
                // and the value is the raw name, e.g. "billno" gives Billno = "billno".
                sb.append(getFirstLetterUpperCase(property.getName()));
                sb.append(" = \"");
                sb.append(property.getName());
                sb.append("\";");
            }else if(property.getPropertyType().equals(DynamicObject.class)){
                String baseType="";
                if(property instanceof BasedataProp){
                    baseType="BaseEntityId:"+((BasedataProp)property).getBaseEntityId();
                }
                sb.append("\n\t/** ");
                sb.append(commentName);
                sb.append(",Type:");
                sb.append(property.getPropertyType().getName());
                sb.append(',');
                sb.append(baseType);
                sb.append(" */");
                sb.append("\n\tpublic static final String ");
                sb.append(prefix);
                sb.append(getFirstLetterUpperCase(property.getName()));
                sb.append(" = \"");
                sb.append(property.getName());
                sb.append("\";");
            }else{
                sb.append("\n\t/** ");
                sb.append(commentName);
                sb.append(",Type:");
                sb.append(property.getPropertyType().getName());
                sb.append(" */");
                sb.append("\n\tpublic static final String ");
                sb.append(prefix);
                sb.append(getFirstLetterUpperCase(property.getName()));
                sb.append(" = \"");
                sb.append(property.getName());
                sb.append("\";");
            }
        }
        return sb.toString();
    }
    /**
     * 小写字母转大写字母
     */
    public  String getFirstLetterUpperCase(String str){
        if(str==null)return null;
        char[]ch=str.toCharArray();
        // Only ASCII a to z are changed, and subtracting 32 gives the upper-case letter; an empty
        // string throws ArrayIndexOutOfBoundsException at ch[0].
        if(ch[0]>='a'&&ch[0]<='z'){
            ch[0]-=32;
        }
        return new String(ch);
    }
    /**
     * 拼接最后一个括号
     */
    public String outPutEntityConstantJAVAFile(){
        // Each call appends another closing brace to the shared buffer.
        outputEntityConstantJavaFile.append('}');
        return outputEntityConstantJavaFile.toString();
    }

    public StringBuilder getOutputEntityConstantJavaFile(){
        // Returns the live buffer rather than a copy of its text, so edits made by the caller show
        // up in later steps.
        return outputEntityConstantJavaFile;
    }

    public String getInfoname() {
        return infoname;
    }
}

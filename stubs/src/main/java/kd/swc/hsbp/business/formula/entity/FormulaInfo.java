// Working replacement of the salary base module's compiled formula (kd.swc.hsbp.business.formula.entity): the source
// text, the dictionaries it is compiled against (name -> attributes), its words and key words, the executable code,
// the language-neutral text and the unique codes it depends on (each once, in order of use).
package kd.swc.hsbp.business.formula.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FormulaInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String originalCode;
    private boolean prorateItemFormula;
    private Map<String, Map<String, Object>> slItemMap;
    private Map<String, Map<String, Object>> bcItemMap;
    private Map<String, Map<String, Object>> bsItemMap;
    private Map<String, Map<String, Object>> sdItemMap;
    private Map<String, Map<String, Object>> fcMap;
    private SalaryItem salaryItem;
    private List<OriginalNode> originalNodes;
    private final List<OriginalNode> originalKeys = new ArrayList<>();
    private List<OriginalNode> keys;
    private String[] originalLines;
    private String[] lines;
    private String executeCode;
    private String uniqueKeyCode;
    private Map<String, String> localeCodes;
    private final Set<String> slUniqueCodes = new LinkedHashSet<>();
    private final Set<String> slForFuncUniqueCodes = new LinkedHashSet<>();
    private final Set<String> bcUniqueCodes = new LinkedHashSet<>();
    private final Set<String> bsUniqueCodes = new LinkedHashSet<>();
    private final Set<String> sdUniqueCodes = new LinkedHashSet<>();
    private final Set<String> fcUniqueCodes = new LinkedHashSet<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOriginalCode() {
        return originalCode;
    }

    public void setOriginalCode(String originalCode) {
        this.originalCode = originalCode;
    }

    public boolean isProrateItemFormula() {
        return prorateItemFormula;
    }

    public void setProrateItemFormula(boolean prorateItemFormula) {
        this.prorateItemFormula = prorateItemFormula;
    }

    public Map<String, Map<String, Object>> getSlItemMap() {
        return slItemMap;
    }

    public void setSlItemMap(Map<String, Map<String, Object>> slItemMap) {
        this.slItemMap = slItemMap;
    }

    public Map<String, Map<String, Object>> getBcItemMap() {
        return bcItemMap;
    }

    public void setBcItemMap(Map<String, Map<String, Object>> bcItemMap) {
        this.bcItemMap = bcItemMap;
    }

    public Map<String, Map<String, Object>> getBsItemMap() {
        return bsItemMap;
    }

    public void setBsItemMap(Map<String, Map<String, Object>> bsItemMap) {
        this.bsItemMap = bsItemMap;
    }

    public Map<String, Map<String, Object>> getSdItemMap() {
        return sdItemMap;
    }

    public void setSdItemMap(Map<String, Map<String, Object>> sdItemMap) {
        this.sdItemMap = sdItemMap;
    }

    public Map<String, Map<String, Object>> getFcMap() {
        return fcMap;
    }

    public void setFcMap(Map<String, Map<String, Object>> fcMap) {
        this.fcMap = fcMap;
    }

    public SalaryItem getSalaryItem() {
        return salaryItem;
    }

    public void setSalaryItem(SalaryItem salaryItem) {
        this.salaryItem = salaryItem;
    }

    public List<OriginalNode> getOriginalNodes() {
        return originalNodes;
    }

    public void setOriginalNodes(List<OriginalNode> originalNodes) {
        this.originalNodes = originalNodes;
    }

    public List<OriginalNode> getOriginalKeys() {
        return originalKeys;
    }

    public void addOriginalKey(OriginalNode node) {
        originalKeys.add(node);
    }

    public List<OriginalNode> getKeys() {
        return keys;
    }

    public void setKeys(List<OriginalNode> keys) {
        this.keys = keys;
    }

    public void setOriginalLines(String[] originalLines) {
        this.originalLines = originalLines;
    }

    public String[] getLines() {
        return lines;
    }

    public void setLines(String[] lines) {
        this.lines = lines;
    }

    public String getExecuteCode() {
        return executeCode;
    }

    public void setExecuteCode(String executeCode) {
        this.executeCode = executeCode;
    }

    public String getUniqueKeyCode() {
        return uniqueKeyCode;
    }

    public void setUniqueKeyCode(String uniqueKeyCode) {
        this.uniqueKeyCode = uniqueKeyCode;
    }

    public Map<String, String> getLocaleCodes() {
        return localeCodes;
    }

    public void setLocaleCodes(Map<String, String> localeCodes) {
        this.localeCodes = localeCodes;
    }

    public void addSlUniqueCode(String code) {
        slUniqueCodes.add(code);
    }

    public void addSlForFuncUniqueCode(String code) {
        slForFuncUniqueCodes.add(code);
    }

    public void addBcUniqueCode(String code) {
        bcUniqueCodes.add(code);
    }

    public void addBsUniqueCode(String code) {
        bsUniqueCodes.add(code);
    }

    public void addSdUniqueCode(String code) {
        sdUniqueCodes.add(code);
    }

    public void addFcUniqueCode(String code) {
        fcUniqueCodes.add(code);
    }

    public Set<String> getSlUniqueCodes() {
        return slUniqueCodes;
    }

    public Set<String> getSlForFuncUniqueCodes() {
        return slForFuncUniqueCodes;
    }

    public Set<String> getBcUniqueCodes() {
        return bcUniqueCodes;
    }

    public Set<String> getBsUniqueCodes() {
        return bsUniqueCodes;
    }

    public Set<String> getSdUniqueCodes() {
        return sdUniqueCodes;
    }

    public Set<String> getFcUniqueCodes() {
        return fcUniqueCodes;
    }
}

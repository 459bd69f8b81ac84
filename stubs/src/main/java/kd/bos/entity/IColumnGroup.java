// Stand-in for the platform's column group (kd.bos.entity): a caption over child columns or groups.
package kd.bos.entity;

import java.util.List;

public interface IColumnGroup extends IBaseColumn {
    @SuppressWarnings("rawtypes")
    List getChildren();
}

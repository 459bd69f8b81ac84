// Stand-in for the platform's report/list column base (kd.bos.entity): a column or a column group with a caption.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public interface IBaseColumn {
    LocaleString getCaption();
}

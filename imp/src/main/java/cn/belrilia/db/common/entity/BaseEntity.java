package cn.belrilia.db.common.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;

/**
 * Base of every entity: the id that the database generates on insert, and the is_valid flag that
 * logicDel clears.
 */
public class BaseEntity {

    @TableId(type = IdType.AUTO)
    private Long id;

    private Boolean isValid;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Boolean getIsValid() {
        return isValid;
    }

    public void setIsValid(Boolean isValid) {
        this.isValid = isValid;
    }
}

/*
 * Check-in status with Lombok accessors, and equality that also covers the superclass fields. It
 * adds a role, three flags, a site type and a position setting.
 */
package com.veldaro.nuba.android.model;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class CheckinStatus extends AbstractStatus implements Serializable {
    private UserRole role;
    private Boolean aloc;
    private Boolean uloc;
    private Boolean gadm;
    private SiteType ltype;
    private Integer pos;

    @Override
    public String toString() {
        // Lists only this class's own fields, not the inherited status fields.
        return "StatusTO(role=" + getRole() + ", aloc=" + getAloc() + ", uloc=" + getUloc() + ", gadm=" + getGadm()
                + ", ltype=" + getLtype() + ", pos=" + getPos() + ")";
    }

    /**
     * Only a pos of exactly 1 returns true; null or any other value returns false.
     */
    public boolean skipPosition() {
        return pos != null && pos == 1;
    }
}

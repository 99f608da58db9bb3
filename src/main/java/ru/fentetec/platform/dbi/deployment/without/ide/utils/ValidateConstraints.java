package ru.fentetec.platform.dbi.deployment.without.ide.utils;

import java.util.List;

/**
 * Groups of constraints that are checked against the existing rows when created.
 */
public enum ValidateConstraints {
    ALL,
    APP,
    FK;

    /**
     * A group is created NOT VALID when the list names neither it nor ALL.
     */
    public boolean isNotValid(List<ValidateConstraints> toValidate) {
        return !toValidate.contains(ALL) && !toValidate.contains(this);
    }
}

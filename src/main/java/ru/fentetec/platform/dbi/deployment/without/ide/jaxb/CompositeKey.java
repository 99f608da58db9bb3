/*
 * Maps a composite-id element: its key-property and key-many-to-one children, in document order,
 * as one list of key columns.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;

/**
 * Элемент composite-id: колонки составного ключа.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CompositeKey {
    @XmlElements({@XmlElement(name = "key-property", type = CompositePropertyElement.class),
            @XmlElement(name = "key-many-to-one", type = ManyToOneElement.class)})
    private List<ColumnElement> keyColumnElements;

    public List<ColumnElement> getKeyColumnElements() {
        // Created on first access, so a composite-id without key elements yields an empty,
        // modifiable list instead of null.
        if (keyColumnElements == null) {
            keyColumnElements = new ArrayList<>();
        }
        return keyColumnElements;
    }
}

package ru.fentetec.platform.dbi.deployment.without.ide.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Элемент key таблицы наследника или join: её первичный ключ, который повторяет id родителя.
 */
@XmlAccessorType(XmlAccessType.PROPERTY)
public class KeyElement extends IdElement {
}

/*
 * Plain data record for a user with ship, badge, faction and owner fields.
 */
package com.quanenor.paraversume;

public class ModelUser {
    public int id;
    public String name;
    public short ship;
    public short badge;
    public short faction;
    public int owner;
}

/*
 * Holds a franchise's three phones, alias, shipping flag, shipping rates and an AddressObj. The
 * constructor sets the address id and coordinates. The phones and alias start as "" and
 * selfshipping starts as false. shippingRates stays null until setShippingRates is called.
 */
package com.weldanex.foodnow.Objects;

import java.util.regex.Pattern;

public class FranchiseInfo {

    private String phone0;
    private String phone1;
    private String phone2;
    private String alias;
    private AddressObj address;
    private boolean selfshipping;
    private ShippingRates shippingRates;

    public FranchiseInfo(String id, String latlng){
        selfshipping = false;
        phone0 = "";
        phone1 = "";
        phone2 = "";
        alias = "";
        address = new AddressObj();
        address.setAddrId(id);
        // The text is split on a literal comma, so "1.5,2.5" sets latitude "1.5" and longitude
        // "2.5". Any other number of parts leaves both coordinates null, which makes the address's
        // hasLatLng false.
        String[] split = latlng.split(
                Pattern.quote(",")
        );
        if (split.length==2){
            address.setLatitude(split[0]);
            address.setLongitude(split[1]);
        }
    }

    public String getPhone0() {
        return phone0;
    }

    public void setPhone0(String phone0) {
        this.phone0 = phone0;
    }

    public String getPhone1() {
        return phone1;
    }

    public void setPhone1(String phone1) {
        this.phone1 = phone1;
    }

    public String getPhone2() {
        return phone2;
    }

    public void setPhone2(String phone2) {
        this.phone2 = phone2;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public AddressObj getAddress() {
        return address;
    }

    public void setAddress(AddressObj address) {
        this.address = address;
    }

    public boolean isSelfshipping() {
        return selfshipping;
    }

    public void setSelfshipping(boolean selfshipping) {
        this.selfshipping = selfshipping;
    }

    public ShippingRates getShippingRates() {
        return shippingRates;
    }

    public void setShippingRates(ShippingRates shippingRates) {
        this.shippingRates = shippingRates;
    }
}

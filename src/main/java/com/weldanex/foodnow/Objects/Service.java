/*
 * Carries one order's data: its identifiers, delivery address, payment method and fees, a cart of
 * ServiceElement entries keyed by String, and a log of texts keyed by formatted date. Several
 * getters turn a null field into a default ("" or "0") and store it, so later reads see the same
 * default. The constructor does not create the cart, so setCart must run before addToCart,
 * removeFromCart, addComment or getServiceElementListId. The log methods create the log map when
 * it is null.
 */
package com.weldanex.foodnow.Objects;

import com.weldanex.foodnow.Def;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class Service {

    private String id, fee, sid, shippingFee;
    private AddressObj address;
    private String paymentmethod, user, clientjid, tokenid, sessionid, restaurant, userjid;
    private HashMap<String, ServiceElement> cart;
    private HashMap<String, String> log = new HashMap<>();

    /**
     * Only id and sid start as empty strings; every other field, including the cart, starts null.
     */
    public Service(){
        super();
        this.id = "";
        this.sid = "";
    }

    public String getUserjid(){
        return this.userjid;
    }

    public void setUserjid(String userjid){
        this.userjid = userjid;
    }

    public String getClientjid() {
        if(this.clientjid == null) this.clientjid = "";
        return clientjid;
    }

    public void setClientjid(String clientjid) {
        this.clientjid = clientjid;
    }

    public void setTokenid(String token) {this.tokenid = token;}

    public String getTokenid() {return this.tokenid;}

    public String getSessionid() {
        return sessionid;
    }

    public void setSessionid(String sessionid) {
        this.sessionid = sessionid;
    }

    public void setUser(String user){
        this.user = user;
    }

    public String getUser(){
        return this.user;
    }

    public void setAddress(AddressObj addr){
        this.address = addr;
    }

    public AddressObj getAddress(){
        return this.address;
    }

    public String getPaymentmethod(){
        if(this.paymentmethod == null) this.paymentmethod = "";
        return paymentmethod;
    }

    public void setPaymentmethod(String paymentmethod){
        this.paymentmethod = paymentmethod;
    }

    public void setCart(HashMap<String, ServiceElement> cart){
        this.cart = cart;
    }

    /**
     * Collects each element's own id, not its cart key; the two differ for user-customized
     * elements, whose id is their description. The order follows HashMap iteration and is
     * unspecified.
     */
    public List<String> getServiceElementListId(){
        List<String> idList = new ArrayList<>();
        for(String key:cart.keySet()){
            idList.add(cart.get(key).getId());
        }
        return idList;
    }

    public void setRestaurant(String restaurant){
        this.restaurant = restaurant;
    }

    public String getRestaurant(){
        return this.restaurant;
    }

    /**
     * Key = id
     */
    public void addToCart(String id, ServiceElement serviceElement){
        // Any existing entry under id is dropped first, so the key ends up holding exactly the new
        // element.
        this.removeFromCart(id);
        cart.put(id, serviceElement);
    }

    public void removeFromCart(String id){
        if(cart.containsKey(id)){
            cart.remove(id);
        }
    }

    /**
     * Does nothing when id is not in the cart; otherwise it edits the stored element and puts it
     * back under the same key.
     */
    public void addComment(String comment, String id){
        if(cart.containsKey(id)){
            ServiceElement se = cart.get(id);
            se.setComments(comment);
            this.addToCart(id, se);
        }
    }

    public HashMap<String, ServiceElement> getCart(){
        return this.cart;
    }

    public void setId(String id){
        this.id = id;
    }

    public String getId(){
        return this.id;
    }

    public String getSid() {
        if(this.sid == null) this.sid = "";
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setFee(String fee){
        this.fee = fee;
    }

    public String getFee(){
        // An unset fee reads as "0", and that default is kept in the field.
        if(this.fee == null) this.fee = "0";
        return this.fee;
    }

    public String getShippingFee(){
        if(this.shippingFee == null) this.shippingFee = "0";
        return this.shippingFee;
    }

    public void setShippingFee(String shippingFee){
        this.shippingFee = shippingFee;
    }

    public void setLog(HashMap<String, String> h){
        this.log = h;
    }

    public HashMap<String, String> getLog(){
        return this.log;
    }

    public void removeLog(String datekey){
        if(this.log != null) {
            if(this.log.containsKey(datekey)){
                this.log.remove(datekey);
            }
        }
    }

    /**
     * A second call with the same date key replaces the earlier text.
     */
    public void logAppend(String date, String log) {
        if(this.log == null) this.log = new HashMap<>();
        this.log.put(date, log);
    }

    public String logAppend(String log){
        if(this.log == null){
            this.log = new HashMap<>();
        }
        // The key is the current time in Def.dateformat and the default locale; two calls that
        // format to the same string overwrite each other. The key is returned so the caller can
        // later pass it to removeLog.
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(Def.dateformat,
                Locale.getDefault());
        String datelog = sdf.format(calendar.getTime());
        this.log.put(datelog, log);
        return datelog;
    }

    /**
     * Produces the same kind of key as logAppend(String) without touching the log.
     */
    public String getDateForLog(){
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(Def.dateformat, Locale.getDefault());
        return sdf.format(calendar.getTime());
    }

    public int logSize(){
        return this.log != null? this.log.size():0;
    }
}

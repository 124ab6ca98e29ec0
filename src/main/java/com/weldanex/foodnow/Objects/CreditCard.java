/*
 * Holds card details that start as empty strings. isComplete checks only lengths and presence: a
 * number of exactly 16 characters, an expireDate of 5 characters, a non-empty owner and a cvv of 3
 * characters. The characters themselves are not checked, and a new card is incomplete.
 */
package com.weldanex.foodnow.Objects;

public class CreditCard {

    protected String number;
    protected String expireDate;
    protected String owner;
    protected String cvv;

    public CreditCard() {
        number = "";
        expireDate = "";
        owner = "";
        cvv = "";
    }

    public void setNumber(String s){number = s;}
    public String getNumber(){return number;}

    public void setExpireDate(String s){expireDate = s;}
    public String getExpireDate(){return expireDate;}

    public void setOwner(String s){owner = s;}
    public String getOwner(){return owner;}

    public void setCVV(String s){cvv = s;}
    public String getCVV(){return cvv;}

    public boolean isComplete() {
        return number != null && number.length() == 16 &&
                expireDate != null && expireDate.length() == 5 &&
                owner != null && !owner.equals("") &&
                cvv != null && cvv.length() == 3;
    }
}

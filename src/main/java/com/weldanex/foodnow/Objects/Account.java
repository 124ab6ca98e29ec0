/*
 * Holds a user's account data, including a nested Birthday with numeric year, month and day. Most
 * string getters replace a null field with "" and keep that value. getSignupAccount copies name,
 * phone, email, both codes and the registration status into a fresh Account, and leaves out the
 * address, birthday and picture. regStatus starts at Def.regInit.
 */
package com.weldanex.foodnow.Objects;

import com.weldanex.foodnow.Def;

import java.util.regex.Pattern;

public class Account {

    public class Birthday {
        int year;
        int month;
        int day;
        public void setYear(int i){year = i;}
        public int getYear(){
            return year;
        }
        public void setMonth(int i){month = i;}
        public int getMonth(){
            return month;
        }
        public void setDay(int i){day = i;}
        public int getDay(){
            return day;
        }
    }

    private String name;
    private String phone;
    private String email;
    private AddressObj addr;
    private Birthday bday;
    private String smsCode;
    private String snCode;
    private int regStatus;
    private String profPicture;

    public Account(){
        name = "";
        phone = "";
        smsCode = "";
        snCode = "";
        regStatus = Def.regInit;
    }

    /**
     * The copy starts with snCode set to "", so its write-once setSnCode takes the value being
     * copied.
     */
    public Account getSignupAccount(){
        Account acc = new Account();
        acc.setName(getName());
        acc.setPhone(getPhone());
        acc.setEmail(getEmail());
        acc.setSnCode(getSnCode());
        acc.setSmsCode(getSmsCode());
        acc.setRegisterStatus(regStatus);
        return acc;
    }

    public void setName(String s){name = s;}
    public String getName(){ if (name==null) name = ""; return name; }
    
    public void setPhone(String s){phone = s;}
    public String getPhone(){ if (phone==null) phone = ""; return phone; }
    
    public void setEmail(String s){email = s;}
    public String getEmail(){ if (email==null) email = ""; return email; }
    
    public void setAddress(AddressObj s){addr = s;}
    /**
     * A missing address is created empty and kept, so later calls return that same object.
     */
    public AddressObj getAddress(){
        if (addr==null) addr = new AddressObj();
        return addr;
    }
    
    /**
     * Splits on a literal slash, reading month/day/year. For example, "04/15/1990" sets month 4,
     * day 15 and year 1990. "04/15" sets only month and day. A string with no slash is read as a
     * year. Because bday is replaced before parsing, a number that fails to parse, or a null
     * string, leaves a Birthday holding zeros or partial values, and the exception is only
     * printed.
     */
    public void setBirthday(String fbBday){
        try {
            bday = new Birthday();
            String[] split = fbBday.split(
                    Pattern.quote("/")
            );
            if (split.length==3){
                bday.setMonth(Integer.valueOf(split[0]));
                bday.setDay(Integer.valueOf(split[1]));
                bday.setYear(Integer.valueOf(split[2]));
            } else if (split.length==2){
                bday.setMonth(Integer.valueOf(split[0]));
                bday.setDay(Integer.valueOf(split[1]));
            } else {
                bday.setYear(Integer.valueOf(fbBday));
            }
        }
        catch (Exception e){e.printStackTrace();}
    }
    public void setBirthday(Birthday s){ bday = s; }
    public void setBirthdayByInt(int y, int m, int d){
        bday = new Birthday();
        bday.setYear(y);
        bday.setMonth(m);
        bday.setDay(d);
    }
    public Birthday getBirthday(){return bday;}

    public void setSmsCode(String s){
        if (smsCode==null) smsCode = "";
        smsCode = s;
    }
    public String getSmsCode(){ if (smsCode==null) smsCode = ""; return smsCode; }

    /**
     * Write-once: once snCode holds a non-empty value, later calls leave it unchanged.
     */
    public void setSnCode(String s){
        if (snCode==null || snCode.equals("")) {
            snCode = s;
        }
    }
    public String getSnCode(){return snCode;}

    public void setRegisterStatus(int s){regStatus = s;}
    public int getRegisterStatus(){return regStatus;}

    public void setProfilePicture(String uri){profPicture = uri;}
    public String getProfilePicture(){
        return profPicture;
    }

    /**
     * Reads the fields directly and does not use the getters, so null or "" for either name or
     * phone gives false.
     */
    public boolean hasMinReq(){
        return name!=null && !name.equals("") && phone != null && !phone.equals("");
    }
}

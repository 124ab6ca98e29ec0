/*
 * Holds one address, either as street, number, sublocality and locality or as a named place with a
 * locality, together with coordinates and an id. The check methods build on each other:
 * hasMinRequirements needs one of the two location forms plus coordinates and a non-empty addrId.
 * The formatting methods return text only when their location form is complete.
 */
package com.weldanex.foodnow.Objects;

public class AddressObj {

    private String street;

    private String number;

    private String sublocality;

    private String locality;

    private String zipcode;

    private String comments;

    private String latitude;

    private String longitude;

    private String intnumber;

    private String region;

    private String state;

    private String place;

    private String addrId;

    public AddressObj(){}

    public AddressObj(String locality){
        this.locality = locality;
    }

    public void setPlace(String s){place=s;}
    public String getPlace(){return place;}

    public void setStreet(String s){street=s;}
    public String getStreet(){return street;}

    public void setNumber(String s){number=s;}
    public String getNumber(){return number;}

    public void setIntnumber(String s){intnumber=s;}
    public String getIntnumber(){return intnumber;}

    public void setLocality(String s){locality=s;}
    /**
     * A null locality is replaced with "" and kept, while the check methods read the field
     * directly.
     */
    public String getLocality(){
        if (locality==null) locality="";
        return locality;
    }

    public void setSublocality(String s){sublocality=s;}
    public String getSublocality(){return sublocality;}

    public void setZipcode(String s){zipcode=s;}
    public String getZipcode(){return zipcode;}

    public void setState(String s){state=s;}
    public String getState(){return state;}

    public void setRegion(String s){region=s;}
    public String getRegion(){return region;}

    public void setAddrId(String s){
        addrId = s;
    }
    public String getAddrId(){
        return addrId;
    }



    public void setLatitude(String s){latitude=s;}
    public String getLatitude(){return latitude;}

    public void setLongitude(String s){longitude=s;}
    public String getLongitude(){return longitude;}

    public void setComments(String s){comments=s;}
    public String getComments(){return comments;}


    /**
     * For example, a place and locality with both coordinates but an empty addrId gives false.
     */
    public boolean hasMinRequirements(){
        return ( hasMinReqForLocation() ||  hasMinReqForPlaceLocation() ) && hasLatLng() && addrId!=null && !addrId.equals("");
    }

    public boolean hasMinReqForLocation() {
        return street!=null && !street.equals("") && sublocality!=null && !sublocality.equals("") &&
                number!=null && !number.equals("") && locality!=null && !locality.equals("");
    }

    /**
     * Tests the same four fields as hasMinReqForLocation and gives the same result.
     */
    public boolean hasOptionalReqForLocation() {
        return street!=null && !street.equals("") && sublocality!=null && !sublocality.equals("") &&
                number!=null && !number.equals("") && locality!=null && !locality.equals("");
    }

    public boolean hasMinReqForPlaceLocation() {
        return place!=null && !place.equals("") && locality!=null && !locality.equals("");
    }

    /**
     * Returns place and locality joined by a space, or "" when either is missing.
     */
    public String getPlaceAddress(){
        String addr = "";
        if (hasMinReqForPlaceLocation()){
            addr += place + " " + locality;
        }
        return addr;
    }

    /**
     * hasMinRequirements already requires both coordinates, so this returns the same result.
     */
    public boolean isComplete(){
        return hasMinRequirements() && latitude!=null && !latitude.equals("") && longitude!=null && !longitude.equals("") ;
    }

    /**
     * For example, street "Main", number "12", sublocality "Centro", locality "Town" and zipcode
     * "500" give "Main 12 Centro Town 500". Comments are added on a new line after the label
     * "Comentarios: ". A place-only address gives "".
     */
    public String getAddress(){

        String addr = "";

        if (hasMinReqForLocation()){
            addr += street + " " + number + " " + sublocality + " " + locality;
            if (zipcode!=null && !zipcode.equals("")){
                addr += " "+ zipcode;
            }
            if (comments!=null && !comments.equals("")){
                addr += "\nComentarios: " + comments;
            }
        }

        return addr;
    }

    /**
     * The fields are not checked, so a null field appears as the text null.
     */
    public String getAddressForGeocoder(){
        return street + " " + number + " " + sublocality + " " + locality;
    }

    /**
     * As a side effect, a null addrId is replaced with "". The street form is used first, and the
     * place form is used only when the street form is incomplete.
     */
    public String getMinAddress() {
        if (addrId == null) {
            addrId =  "";
        }
        String addr = "";

        if (hasMinReqForLocation()){
            addr = street + " " + number + ", " + sublocality;
        } else if (hasMinReqForPlaceLocation()){
            addr = place + ": " + street + " " + number + ", " + sublocality;
        }

        return addr;
    }

    public boolean hasLatLng(){
        return latitude!=null && !latitude.equals("") &&  longitude!=null && !longitude.equals("");
    }
}

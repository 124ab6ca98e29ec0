package com.weldanex.foodnow.Account;

/**
 * Tax-invoice data of the user (Mexico): RFC, legal name, invoice e-mail, fiscal address and
 * postal code. Stored as JSON by Preferences.saveDatosFiscales.
 */
public class DatosFiscales {

    private String rfc;
    private String razonSocial;
    private String email;
    private String domicilio;
    private String cp;

    public DatosFiscales(String rfc, String razonSocial, String email, String domicilio, String cp) {
        this.rfc = rfc;
        this.razonSocial = razonSocial;
        this.email = email;
        this.domicilio = domicilio;
        this.cp = cp;
    }

    public String getRfc() {
        return rfc;
    }

    public String getRazonSocial() {
        return razonSocial;
    }

    public String getEmail() {
        return email;
    }

    public String getDomicilio() {
        return domicilio;
    }

    public String getCp() {
        return cp;
    }
}

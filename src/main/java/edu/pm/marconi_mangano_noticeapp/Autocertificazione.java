/*
 * Immutable record of one declaration: six boolean answers and two strings for the place and the
 * country. The constructor fixes them all and the getters read them back. Nothing here validates
 * the values, so a null string passed in comes back unchanged.
 */
package edu.pm.marconi_mangano_noticeapp;

/**
 * One self-declaration: the six ticked statements, the place and the country.
 */
public class Autocertificazione {
    /**
     * The flags follow the constructor's argument order, so the n-th boolean argument is what
     * isCheckN returns; swapping two arguments at a call site silently swaps the answers.
     */
    private final boolean check1, check2, check3, check4, check5, check6;
    private final String localita;
    private final String paese;

    public Autocertificazione(boolean check1, boolean check2, boolean check3, boolean check4,
                              boolean check5, boolean check6, String localita, String paese) {
        this.check1 = check1;
        this.check2 = check2;
        this.check3 = check3;
        this.check4 = check4;
        this.check5 = check5;
        this.check6 = check6;
        this.localita = localita;
        this.paese = paese;
    }

    public boolean isCheck1() {
        return check1;
    }

    public boolean isCheck2() {
        return check2;
    }

    public boolean isCheck3() {
        return check3;
    }

    public boolean isCheck4() {
        return check4;
    }

    public boolean isCheck5() {
        return check5;
    }

    public boolean isCheck6() {
        return check6;
    }

    public String getLocalita() {
        return localita;
    }

    public String getPaese() {
        return paese;
    }
}

/*
 * Mutable holder for the user's login email and password plus surname, name and class. Every field
 * starts null from the no-argument constructor and is filled only through its setter, so any
 * reader must cope with null until that setter has run.
 */
package edu.pm.marconi_mangano_noticeapp;

/**
 * Data of the logged-in user: email and password for the server, surname, name and class.
 */
public class Credenziali {
    private String email;
    private String password;
    private String cognome;
    private String nome;
    private String classe;

    public Credenziali() {
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Returns the password exactly as it was set; nothing here transforms it.
     */
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCognome() {
        return cognome;
    }

    public void setCognome(String cognome) {
        this.cognome = cognome;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getClasse() {
        return classe;
    }

    public void setClasse(String classe) {
        this.classe = classe;
    }
}

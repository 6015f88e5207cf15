/*
 * Plain holder for an account's id, balance, owner and bank number, filled through setters; the
 * balance is the only value with a getter.
 */
package tk.galviza.core.database.models;

public class Account {
    private int id;
    private double balance;
    private String owner;
    private int bank;

    public double getBalance() {
        return balance;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setBank(int bank) {
        this.bank = bank;
    }
}

package com.garletro.db2schema;

import com.garletro.dbcommon.DbException;
import com.google.common.collect.Sets;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Primary key columns of one table, grouped by constraint name, for comparing source against
 * target.
 */
public class PrimaryKey {
    
    private String pk_name;
    private String column_name;
    private Integer key_seq;
    /**
     * Maps PK name to a list of [column name, key sequence as a decimal string], kept in key_seq
     * order.
     */
    private LinkedHashMap<String,LinkedList<LinkedList<String>>> pkpropmap;
    PreparedStatement pkpropstmt;
    
    /**
     * Stays empty when the table has no primary key, so two key-less tables compare equal; an
     * SQLException is printed and stops the run.
     */
    public PrimaryKey(String tabname, String schemaname, Connection pkconn) {
        
        StringBuilder pkprop_sb = new StringBuilder(
                "select pk_name, column_name, key_seq from sysibm.sqlprimarykeys where "
                +"TABLE_SCHEM =?"
                +" and TABLE_NAME=?"
                +" order by key_seq with ur");

        String pkquery = pkprop_sb.toString();

        try {
            
            pkpropstmt = pkconn.prepareStatement(pkquery);
            pkpropstmt.setString(1, schemaname);
            pkpropstmt.setString(2, tabname);
            ResultSet pkrs = pkpropstmt.executeQuery();
            pkpropmap = new LinkedHashMap<>();
            
            while(pkrs.next()){
                LinkedList<String> listofcolprops = new LinkedList<>();
                // Looked up with getObject but stored with getString; this works because PK_NAME
                // is a character column.
                LinkedList<LinkedList<String>> listofpkcols = pkpropmap.get(pkrs.getObject("PK_NAME"));
                
                if (listofpkcols ==null) {
                    listofpkcols = new LinkedList<>();
                    
                }
                
                listofcolprops.add(pkrs.getString("COLUMN_NAME"));
                // Stored as text, so sequence comparison is string equality ("2" vs "2").
                listofcolprops.add(Integer.toString(pkrs.getInt("KEY_SEQ")));
                listofpkcols.add(listofcolprops);
                
                pkpropmap.put(pkrs.getString("PK_NAME"), listofpkcols);
            }
            
        } 
        catch (SQLException e) {
            DbException.printSQLException(e);
            System.exit(1);
        } 
        finally {
            if (pkpropstmt != null) {
                try {
                    pkpropstmt.close();
                } catch (SQLException ie2) {
                    DbException.printSQLException(ie2);
                }
            }
        }
    }

    
    /**
     * pk_name, column_name and key_seq are never set by the constructor; only pkpropmap is filled
     * from the query.
     */
    public String getPk_name() {
        return pk_name;
    }


    public void setPk_name(String pk_name) {
        this.pk_name = pk_name;
    }


    public String getColumn_name() {
        return column_name;
    }


    public void setColumn_name(String column_name) {
        this.column_name = column_name;
    }


    public Integer getKey_seq() {
        return key_seq;
    }


    public void setKey_seq(Integer key_seq) {
        this.key_seq = key_seq;
    }

    public LinkedHashMap<String,LinkedList<LinkedList<String>>> getPkpropmap() {
        return pkpropmap;
    }

    public void setPkpropmap(
            LinkedHashMap<String,LinkedList<LinkedList<String>>> pkpropmap) {
        this.pkpropmap = pkpropmap;
    }

    /**
     * Uses only pkpropmap, matching the data equals reads, though equals skips key-name
     * differences that are not both "SQL"-prefixed.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((pkpropmap == null) ? 0 : pkpropmap.hashCode());
        return result;
    }

    /**
     * Compares every source key against every target key. A key missing in the target, columns
     * missing in or added to the target key and differing positions set the result false; a key
     * that only the target has is not reported. Mismatches are printed once at the end.
     */
    @Override
    public boolean equals(Object obj) {
      boolean pkflag = true;
        try (java.util.Formatter pkfmt = new java.util.Formatter();) {

            if (this == obj)
                return true;
            
            if (obj == null)
                return false;

            if (getClass() != obj.getClass())
                return false;
            
            final PrimaryKey other = (PrimaryKey) obj;

        // A key that the target lacks gives the loops below nothing to compare it with.
        if (other.pkpropmap.isEmpty()) {
            for (String pkname : pkpropmap.keySet()) {
                pkfmt.format("%-75s %s %n", 
                        "\t\tMISSING PRIMARY KEY IN TARGET --> ", 
                        new StringBuilder("\"").append(pkname.trim()).append("\"").toString());
                pkflag = false;
            }
        }
        //Entry contains PK Name and List(PK Column Name and Column Sequence)
        //pkentry is each entry in source and otherpkentry is each entry
        //in target
        for (Map.Entry<String,LinkedList<LinkedList<String>>> pkentry : pkpropmap.entrySet()) {
            for (Map.Entry<String,LinkedList<LinkedList<String>>> otherpkentry : other.pkpropmap.entrySet()) {
            
                //Check if PK names match if names are system generated
                //Emit warning if names do not match
            if(pkentry.getKey().startsWith("SQL")&&otherpkentry.getKey().startsWith("SQL")&&!pkentry.getKey().equals(otherpkentry.getKey())){
                pkfmt.format("%-75s %s %n", 
                        "\t\tWARNING SYSTEM GENERATED PRIMARY KEY NAMES DIFFER --> ", 
                        new StringBuilder("SOURCE \"").append(
                                pkentry.getKey().trim()).append("\"")
                                .append(" TARGET ").append("\"").append(
                                        otherpkentry.getKey().trim()).append("\"").toString());
                pkflag = false;
            }            
                //Get the table column names from the ll in both source and target
                //Perform set difference to get distinct columns in source
                LinkedList<LinkedList<String>> thisouterll = pkentry.getValue();
                LinkedList<LinkedList<String>> otherouterll = otherpkentry.getValue();
                
                LinkedHashSet<String> thispkcolnameset = new LinkedHashSet<>();
                LinkedHashSet<String> otherpkcolnameset = new LinkedHashSet<>();
                
                for(LinkedList<String> thisinnerll:thisouterll){
                    
                    // Index 0 of each inner list is the column name.
                    thispkcolnameset.add(thisinnerll.get(0));
                }
                for(LinkedList<String> otherinnerll:otherouterll){
                    
                    otherpkcolnameset.add(otherinnerll.get(0));
                }
                
                // Sets.difference returns a live view; it is only read here, so that is enough.
                Set<String> trgpkcolsmissing =  Sets.difference(thispkcolnameset, otherpkcolnameset);
                if(trgpkcolsmissing.size()!=0){
                    pkfmt.format("%-75s %s %n", 
                            "\t\tMISSING PRIMARY KEY COLUMN(S) IN TARGET --> ", 
                            new StringBuilder("\"").append(
                                    trgpkcolsmissing).append("\"").toString());
                    pkflag = false;                    
                }
                Set<String> trgpkcolsextra =  Sets.difference(otherpkcolnameset, thispkcolnameset);
                if(trgpkcolsextra.size()!=0){
                    pkfmt.format("%-75s %s %n", 
                            "\t\tEXTRA PRIMARY KEY COLUMN(S) IN TARGET --> ", 
                            new StringBuilder("\"").append(
                                    trgpkcolsextra).append("\"").toString());
                    pkflag = false;
                }
                
                    //Get the list of PK columns from  outerlist(ll)
                    //Iterating through the inner list
                    //The first element of inner list is column name and
                    //Second element is the column sequence within full key
                    for(LinkedList<String> thisinnerll:thisouterll){
                        // A pair with the same name but a different position is a sequence
                        // mismatch. For example, source ID at "1" against target ID at "2" prints
                        // one line.
                        for(LinkedList<String> otherinnerll:otherouterll){
                            boolean samecolname =  thisinnerll.get(0).equals(otherinnerll.get(0));
                            boolean samecolseq = thisinnerll.get(1).equals(otherinnerll.get(1));
                        if(samecolname&&samecolseq){
                            continue;
                        }
                        if(samecolname==true && samecolseq == false){
                            pkfmt.format("%-75s %s %n", 
                                    "\t\tMISMATCH PRIMARY KEY COLUMN SEQUENCE --> ", 
                                    new StringBuilder("SOURCE \"").append(thisinnerll.get(0))
                                    .append("\"").append(" POSITION ").append(thisinnerll.get(1)).append(" TARGET ").append("\"")
                                    .append(otherinnerll.get(0))
                                    .append("\"")
                                    .append(" POSITION ").append(otherinnerll.get(1)).toString());
                    
                            pkflag = false;
                        }
                            
                        }
                        
                    }
                }
            }
            
            if(!pkflag){
                System.out.print(pkfmt);
            }
            
            return pkflag;
        }
    }


	
}

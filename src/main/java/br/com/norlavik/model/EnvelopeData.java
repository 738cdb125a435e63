/*
 * Holds the fields of one envelope record, and Lombok generates a getter and setter for each
 * field; codCliLoja starts as an empty string while the other references start null.
 */
package br.com.norlavik.model;

import java.sql.Date;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class EnvelopeData {
	private String envelope;
	private String codCliLoja = "";
	private String nome;
	private String tel;
	private String codv;
	private String emailCliente;
	private String sinal;
	private String numeroOs;
	private String servidor;
	private Date dataSql;
	private String horaMin;
	private boolean update;
	private String tabela;
	private String noenv;

}

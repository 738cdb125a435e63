package br.com.norlavik.model;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Getter;
import lombok.Setter;

/** The order server's reply to RegisterOs, read by fastjson from its snake_case keys. */
@Getter
@Setter
public class Os {
    private String os;
    @JSONField(name = "id_cli")
    private String idCli;
    @JSONField(name = "os_cli")
    private String osCli;
    private String pago;
    private String confirma;
    private String paymentid;
    private String reasonmessage;
    private String responsebodycaptura;
    private String returnmessage;
    @JSONField(name = "vr_cartao")
    private String vrCartao;
}

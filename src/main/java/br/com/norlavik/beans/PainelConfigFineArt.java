package br.com.norlavik.beans;

import br.com.norlavik.mainApps.MainPhoto;

/** Fine art: the grandes formatos set-up over the fine art papers CartCalculationModel prices by roll. */
public class PainelConfigFineArt extends PainelConfigGrandesFormatos {

    private static final long serialVersionUID = 1L;

    public PainelConfigFineArt(MainPhoto parent, boolean modal) {
        // German, RagBright, Museum and Torchon are held to 60 cm on the smaller side. Every other
        // paper here is held to 110 cm.
        super(parent, modal, "Fine art", "PhotoRag", "Albrecht", "MatteFibra", "RagUltraSmotch", "RagBright",
                "German", "RagBaryta", "WTurner", "ArtCanvas", "Bamboo", "RagSatin", "Torchon", "Museum");
    }
}

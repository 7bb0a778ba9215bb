/*
 * Builds the set of ticker codes by splitting two space-separated string constants into words,
 * dropping blank entries and any word found in the exclusion set. The set is computed once, when
 * the object is first used, and excluded() answers membership in the exclusion set alone, apart
 * from whether a code is a known ticker.
 */
package com.dralevo.aparte.ai.privacy

/**
 * US ETF and stock tickers, without the codes that collide with common words, Brazilian tax and
 * finance terms, currencies and other capitalised abbreviations.
 */
object UsTickers {

    /**
     * Each concatenated piece ends in a space so codes at piece boundaries stay apart: without it,
     * "EEM " + "AGG" would become "EEMAGG" and both codes would be lost.
     */
    private const val ETFS = (
        "SPY VOO IVV VTI QQQ QQQM VEA VWO IEFA IEMG EFA EEM " +
        "AGG BND BNDX BNDW TLT IEF SHY SHV BIL SGOV TFLO USFR TIP SCHP VTIP " +
        "GLD IAU GLDM SIVR SLV PPLT USO UNG DBC GSG DBA CPER PDBC COMT BCI FTGC " +
        "VNQ VNQI SCHH XLRE IYR REET " +
        "XLK XLF XLE XLV XLI XLY XLP XLU XLB XLC VGT VFH VDE VHT VIS VCR VDC VPU VAW VOX " +
        "SMH SOXX IGV ARKK ARKW ARKG ARKF ARKQ " +
        "VIG VYM SCHD DGRO NOBL SDY DVY HDV SPYD SPHD SPHQ QUAL MTUM USMV SPLV VLUE " +
        "IWF IWD IWM IWB IWN IWO IJH IJR MDY VXF VUG VTV SCHB SCHX SCHG SCHV SCHA " +
        "SCHF SCHE SCHZ SCHO SCHR IXUS ACWI ACWX URTH " +
        "EWZ EWJ EWG EWU EWC EWA EWH EWY EWT EWW INDA MCHI FXI KWEB ASHR VGK VPL EZU HEDJ DXJ " +
        "VGIT VGSH VGLT EDV ZROZ GOVT " +
        "LQD VCIT VCSH VCLT IGIB IGSB " +
        "HYG JNK USHY SJNK " +
        "EMB VWOB PFF PGX " +
        "JEPI JEPQ DIVO QYLD XYLD RYLD " +
        "SPLG SPTM SPDW SPEM SPYG SPYV SPMD SPSM RSP QQEW " +
        "TQQQ SQQQ UPRO SPXL SPXS SDS PSQ UVXY VXX SVXY " +
        "BITO IBIT FBTC GBTC ETHE ARKB BITB HODL EZBC BTCO BRRR BTCW ETHA FETH " +
        "FDN FTEC FHLC FNCL FENY FIDU FDIS FSTA FUTY FMAT FCOM FREL ONEQ " +
        "ITOT IXN IYW IYF IYH IBB XBI XHB ITB XRT XME XOP OIH KRE KBE IHI IYT JETS " +
        "PBW ICLN TAN QCLN LIT BOTZ ROBO HACK CIBR SKYY CLOU WCLD FINX IPAY BLOK " +
        "GDX GDXJ SIL COPX URA URNM REMX MOO WOOD " +
        "PHO CGW STIP SPIP VTEB MUB " +
        "TFI SUB SHM HYD " +
        "BKLN SRLN FLOT FLRN " +
        "USIG SPAB SPTL SPTS SPTI SPHY SPBO SPIB IUSB ISTB IAGG IGOV BWX EMLC " +
        "VMBS MBB SPMB GNMA " +
        "JPST NEAR MINT ICSH GSY PULS CLTL TBIL XBIL XHLF OBIL UTWO UFIV UTEN " +
        "USTB BILS GBIL " +
        "SPCX " +
        "VXUS " +
        "DFAC DFAU DFUS DFAT DFAI DFEM AVUV AVDV AVEM AVUS " +
        "COWZ CALF MOAT SCHY SCHK VONG VONV VTWO VOOG VOOV IVW IVE IUSG IUSV IEUR IPAC IDEV " +
        "EAGG IBTE IBTF IBTG IBTH"
        )

    /**
     * The final piece has no trailing space, and that is fine because ETFS and STOCKS are split
     * separately before their lists are joined, so "IBTH" and "AAPL" never fuse.
     */
    private const val STOCKS = (
        "AAPL MSFT AMZN GOOGL GOOG META NVDA TSLA BRK BRKB " +
        "JPM JNJ UNH XOM CVX WMT LLY MRK ABBV PFE TMO ABT DHR BMY AMGN GILD CVS HUM ELV " +
        "ISRG MDT SYK BSX ZTS REGN VRTX MRNA BIIB " +
        "ORCL CRM ADBE INTC AMD QCOM TXN AVGO CSCO IBM ACN INTU " +
        "SHOP PYPL UBER LYFT ABNB DASH SNOW PLTR CRWD PANW FTNT DDOG MDB TEAM WDAY ADSK " +
        "SNPS CDNS ANET AMAT LRCX KLAC MRVL ASML TSM SONY SAP " +
        "NFLX DIS CMCSA CHTR TMUS ROKU SPOT RBLX TTWO DOCU OKTA TWLO PINS SNAP " +
        "COIN HOOD SOFI AFRM MSTR SMCI DELL HPQ HPE " +
        "BAC WFC SCHW BLK AXP COF PNC TFC MET PRU AIG MMC AON SPGI MCO ICE CME NDAQ FISV " +
        "KKR APO " +
        "PEP MCD SBUX NKE COST TGT TJX ROST DLTR YUM CMG LULU KMB MDLZ KHC GIS HSY STZ BUD " +
        "ABEV BTI " +
        "CAT HON LMT RTX NOC MMM UNP CSX NSC FDX ETN EMR ITW " +
        "COP EOG SLB OXY PSX MPC VLO KMI WMB OKE PBR VALE " +
        "ITUB BBD BSBR SID GGB ERJ XP STNE PAGS MELI " +
        "NEE DUK AEP EXC SRE XEL PLD AMT CCI EQIX PSA SPG WELL DLR AVB EQR VICI " +
        "BABA PDD BIDU NIO XPEV SHEL TTE RIO BHP AZN NVO NVS GSK SNY DEO HMC KO GE GM HD NU " +
        "UPS ZM ARM SQ"
        )

    /**
     * Entries are matched exactly and case-sensitively, so a word listed here is removed from
     * codes even if it appears in ETFS or STOCKS, but "etf" in lower case would not be excluded.
     */
    private val EXCLUDED = setOf(
        "ETF", "FII", "USA", "EUA", "IR", "PF", "PJ", "CPF", "CNPJ", "IPCA", "CDI", "SELIC",
        "DARF", "IOF", "INSS", "FGTS", "PIX", "TED", "DOC", "BRL", "USD", "EUR", "GBP", "CEO",
        "CFO", "API", "PDF", "CSV", "PIB", "IA", "AI", "OK", "TV", "PC", "RH", "TI", "QA", "UX",
        "UI", "SP", "RJ", "MG", "BR", "US", "UK", "EU", "NA", "NO", "DE", "DO", "DA", "EM", "OS",
        "AS", "UM", "IT", "ON", "OR", "IN", "AT", "BY", "TO", "ME", "MY", "UP", "SO", "GO", "BE",
        "ALL", "ARE", "NOW", "KEY", "LOW", "BIG",
    )

    /**
     * Splitting on a single space yields empty strings wherever two spaces meet or a piece ends in
     * a space (for example "A  B" gives "A", "", "B"), so isNotBlank drops those before the
     * exclusion check, and toSet collapses any code listed twice.
     */
    val codes: Set<String> = (ETFS.split(' ') + STOCKS.split(' '))
        .filter { it.isNotBlank() && it !in EXCLUDED }.toSet()

    /**
     * Checks only the exclusion set, so it returns false for both real tickers and unknown words
     * that are simply not listed.
     */
    fun excluded(code: String): Boolean = code in EXCLUDED
}

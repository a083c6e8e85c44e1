<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns the sales-item picker's rows (InvoiceSalesItemsPopJS, rpMode=2) into the visual writer's
     gallery items. A click on an li.ingallery copies it into the cart; the cart reads the item from
     the input.quantity attributes and steps it with the buttons beside that input. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html"/>
<xsl:template match="/">
  <xsl:apply-templates select="data/Result"/>
</xsl:template>
<xsl:template match="Result">
  <li class="ingallery R_{@Type}_{@ID} bc_{@Barcode}" ssid="R_{@Type}_{@ID}" desc="{@Name}" cat_id="{@CategoryID}">
    <xsl:if test="@ThumbImage!=''"><img class="thumb" alt="" src="res/img/items/{@ThumbImage}"/></xsl:if>
    <span class="itemname"><xsl:value-of select="@Name"/></span>
    <span class="itemprice"><xsl:value-of select="/data/Currency"/><xsl:value-of select="@SellingPrice"/></span>
    <xsl:if test="@Type=1"><span class="itemstock"><xsl:value-of select="@UnitsInStock"/><xsl:text> </xsl:text><xsl:value-of select="@Measure"/></span></xsl:if>
    <div class="qtycontrol">
      <button class="remove" onclick="return pU.ps.stepquantity(this,-1)">-</button>
      <input class="quantity" type="text" value="1" readonly="readonly" stype="{@Type}" sid="{@ID}" PSID="{@PSID}" cid="{@CategoryID}"
        taxable="{@Taxable}" defaultprice="{@SellingPrice}" price="{@SellingPrice}" priceA="{@SellingPrice}" itemdisc="0" addnotes=""
        SDiscount="{@SDiscount}" desc="{@Name}" fulldesc="{@Description}">
        <xsl:attribute name="max"><xsl:choose><xsl:when test="@Type=1"><xsl:value-of select="@UnitsInStock"/></xsl:when><xsl:otherwise>999999</xsl:otherwise></xsl:choose></xsl:attribute>
      </input>
      <button class="add" onclick="return pU.ps.stepquantity(this,1)">+</button>
    </div>
    <input class="add_notes" type="text" placeholder="Notes" onchange="$(this).parent().find('input.quantity').attr('addnotes',this.value)"/>
  </li>
</xsl:template>
</xsl:stylesheet>

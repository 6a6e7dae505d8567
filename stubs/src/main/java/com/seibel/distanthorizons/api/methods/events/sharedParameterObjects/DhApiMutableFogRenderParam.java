// Stand-in for Distant Horizons' DhApiMutableFogRenderParam: the LOD far-fog settings of one frame, changeable by handlers.
package com.seibel.distanthorizons.api.methods.events.sharedParameterObjects;

import com.seibel.distanthorizons.api.enums.rendering.EDhApiFogFalloff;
import java.awt.Color;

public class DhApiMutableFogRenderParam {
    private float farFogStartPercent, farFogEndPercent, farFogMinThickness, farFogMaxThickness;
    private EDhApiFogFalloff farFogFalloff;
    private Color fogColor;

    public DhApiMutableFogRenderParam(float farFogStartPercent, float farFogEndPercent, float farFogMinThickness,
                                      float farFogMaxThickness, EDhApiFogFalloff farFogFalloff, Color fogColor) {
        this.farFogStartPercent = farFogStartPercent;
        this.farFogEndPercent = farFogEndPercent;
        this.farFogMinThickness = farFogMinThickness;
        this.farFogMaxThickness = farFogMaxThickness;
        this.farFogFalloff = farFogFalloff;
        this.fogColor = fogColor;
    }

    public float getFarFogStartPercent() {
        return farFogStartPercent;
    }

    public void setFarFogStartPercent(float value) {
        farFogStartPercent = value;
    }

    public float getFarFogEndPercent() {
        return farFogEndPercent;
    }

    public void setFarFogEndPercent(float value) {
        farFogEndPercent = value;
    }

    public float getFarFogMinThickness() {
        return farFogMinThickness;
    }

    public void setFarFogMinThickness(float value) {
        farFogMinThickness = value;
    }

    public float getFarFogMaxThickness() {
        return farFogMaxThickness;
    }

    public void setFarFogMaxThickness(float value) {
        farFogMaxThickness = value;
    }

    public EDhApiFogFalloff getFarFogFalloff() {
        return farFogFalloff;
    }

    public void setFarFogFalloff(EDhApiFogFalloff value) {
        farFogFalloff = value;
    }

    public Color getFogColor() {
        return fogColor;
    }

    public void setFogColor(Color value) {
        fogColor = value;
    }
}

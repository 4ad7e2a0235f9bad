package com.belbelio.libs.page;

/**
 * A single sub-component.
 * 
 * @see Panel
 * @see HiddenField
 */
public interface Component extends BaseComponent {
    
}

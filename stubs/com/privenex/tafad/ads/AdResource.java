// Stand-in for the maker's ad service (not rebuilt here): an ad as the client hands it out.
package com.privenex.tafad.ads;

public class AdResource {
}

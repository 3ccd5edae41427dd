// Stand-in for the vendor's native P2P library: its network-detect result, which the app never reads.
package com.p2p.pppp_api;

public class st_PPCS_NetInfo {
}

package com.melvimex.ggwin.net;

import d.b0;
import d.d0;

import f.b_2;
import f.y.a_2;
import f.y.f_2;
import f.y.i;
import f.y.o;

public interface GraphqlApi {

    @f_2("/")
    b_2<d0> get();

    @o("/graphql")
    b_2<d0> postGraphql(@a_2 b0 body);

    @o("/graphql")
    b_2<d0> postGraphqlWithAuth(@a_2 b0 body, @i("authorization") String auth);

    @o("/APIV2/GraphQL")
    b_2<d0> postGraphqlV2(@a_2 b0 body);

}
